package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Optional;

/**
 * Helper for to transform data between little and big endian, without
 * explicitly using the ByteBuffer.
 */
public class EndianUtil {

    /**
     * read a big endian converted value from the byte array, returns a safe
     * value to avoid cast warnings if we read the wrong position.
     *
     * @param data array of bytes to read from
     * @param position start position
     * @param length how many bytes
     * @return int cast result
     * @throws JctProtocolException if there was a problem parsing
     */
    public static int fromBigEndianSafe(byte[] data, int position, int length) throws JctProtocolException {
        // An empty result means the position or length falls outside the array.
        Optional<Long> tmpValueLong = EndianUtil.fromBigEndian(data, position, length);

        if (!tmpValueLong.isPresent()) {
            final StringBuilder sb = new StringBuilder("Parsing error, to read from ");
            sb.append(position);
            sb.append(" and length ");
            sb.append(length);
            sb.append(" is not doable with the array [");
            // The full array is dumped so the failing offset can be matched against the raw bytes.
            for (final byte b : data) {
                sb.append(String.format("0x%02X ", b));
            }
            sb.append("]");
            throw new JctProtocolException(sb.toString());
        }
        // Math.toIntExact throws ArithmeticException if the value does not fit in an int.
        return Math.toIntExact(tmpValueLong.get());
    }

    /**
     * Transforms an int value into a big endian byte representation without
     * using the ByteBuffer.
     *
     * @param value value
     * @return byte array
     */
    public static byte[] toBigEndianInt(int value) {
        // Only the low 16 bits are kept. For example, 0x1234 gives {0x12, 0x34}, and 0x11170 gives
        // {0x11, 0x70}.
        final byte[] returnValue = new byte[2];
        returnValue[0] = (byte) ((value & 0xFF00) >> 8);
        returnValue[1] = (byte) (value & 0xFF);
        return returnValue;
    }

    /**
     * Transforms a long value into a big endian byte representation without
     * using the ByteBuffer.
     *
     * @param value value
     * @return byte array
     */
    public static byte[] toBigEndianLong(long value) {
        // Only the low 32 bits are kept. For example, 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        final byte[] returnValue = new byte[4];
        returnValue[0] = (byte) ((value & 0xFF000000) >> 24);
        returnValue[1] = (byte) ((value & 0x00FF0000) >> 16);
        returnValue[2] = (byte) ((value & 0x0000FF00) >> 8);
        returnValue[3] = (byte) (value & 0x000000FF);
        return returnValue;
    }

    /**
     * Transforms an int value into a little endian byte representation without
     * using the ByteBuffer.
     *
     * @param value value
     * @return byte array
     */
    public static byte[] toLittleEndianInt(int value) {
        // Reverse of toBigEndianInt: 0x1234 gives {0x34, 0x12}.
        final byte[] returnValue = new byte[2];
        returnValue[0] = (byte) (value & 0xFF);
        returnValue[1] = (byte) ((value & 0xFF00) >> 8);
        return returnValue;
    }

    /**
     * Transforms a long value into a little endian byte representation without
     * using the ByteBuffer.
     *
     * @param value value
     * @return byte array
     */
    public static byte[] toLittleEndianLong(long value) {
        // Reverse of toBigEndianLong: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        final byte[] returnValue = new byte[4];
        returnValue[0] = (byte) (value & 0x000000FF);
        returnValue[1] = (byte) ((value & 0x0000FF00) >> 8);
        returnValue[2] = (byte) ((value & 0x00FF0000) >> 16);
        returnValue[3] = (byte) ((value & 0xFF000000) >> 24);
        return returnValue;
    }

    /**
     * read a little endian converted value from the byte array.
     *
     * @param data array of bytes to read from
     * @param position start position
     * @param length how many bytes
     * @return long cast result
     */
    public static long fromLittleEndian(byte[] data, int position, int length) {
        // The first byte is the least significant. For example, {0x34, 0x12} gives 0x1234.
        long retVal = 0;
        for (int i = 0; i < length; i++) {
            retVal += ((long) (data[i + position] & 0xFF)) << (i * 8);
        }
        return retVal;
    }

    /**
     * read a big endian converted value from the byte array.
     *
     * @param data array of bytes to read from
     * @param position start position
     * @param length how many bytes
     * @return long cast result
     */
    public static Optional<Long> fromBigEndian(byte[] data, int position, int length) {
        // Rejects ranges that run past the end and negative inputs. A length of 0 yields 0.
        if ((length > data.length - position) || (position > data.length) || (position < 0) || (length < 0)) {
            return Optional.empty();
        }

        long retVal = 0;

        for (int i = 0; i < length; i++) {
            // The first byte is the most significant. For example, {0x01, 0x02} at position 0 with
            // length 2 gives 0x0102 = 258.
            retVal += ((long) (data[i + position] & 0xFF)) << (((length - 1) - i) * 8);
        }
        return Optional.of(retVal);
    }

    // no instance needed, prevent construction (here: by throwing an exception)
    private EndianUtil() {
        throw new AssertionError("Utility class");
    }
}
