/*
 * Static helpers that convert between integers and byte arrays, between boxed and primitive byte
 * arrays, and between bytes and hex strings, plus small array helpers. Byte order differs by
 * method. intToBytes, longToBytes, the 16-bit readers and getAsInt put the high byte first.
 * byteArrayToLongLowByteFirst and longToByteArray put the low byte first. Malformed input raises
 * either JctProtocolException or the unchecked JctUncheckedException, depending on the method.
 */
package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

	/**
	 * @param i integer
	 * @return BigInteger as byte[]
	 */
	public static byte[] bigIntToByteArray(int i) {
		// Gives the minimal two's complement form, so 1 becomes {0x01} and 255 becomes {0x00,
		// 0xFF}.
		BigInteger bigInt = BigInteger.valueOf(i);
		return bigInt.toByteArray();
	}

	public static byte[] intToBytes(int x) {
		// ByteBuffer writes the high byte first, so 0x01020304 becomes {01, 02, 03, 04}.
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.putInt(x);
		return buffer.array();
	}

	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(x);
		return buffer.array();
	}

	public static int byteArrayTo16BitIntegerHighByteFirst(Byte[] data) throws JctProtocolException {
		if (data.length != 2) {
			throw new JctProtocolException("The byte array has to have two elements in order to get a 16 bit int.");
		}
		// Masking with 0xFF stops sign extension, so {0x12, 0xFF} gives 0x12FF = 4863 rather than
		// a negative value.
		return ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
	}

	public static int byteArrayTo16BitIntegerHighByteFirst(byte[] data) throws JctProtocolException {
		return byteArrayTo16BitIntegerHighByteFirst(toObjectByteArray(data));
	}

	public static long byteArrayToLongLowByteFirst(Byte[] data) throws JctProtocolException {
		// A null array raises the unchecked exception, while a bad length raises the checked one.
		if (data == null) {
			throw new JctUncheckedException("Message fault, the format of the message is wrong");
		}

		if (data.length > 4 || data.length <= 0) { // 4 * 8 = 32 Bit
			throw new JctProtocolException("The given array of " + data.length + " byte is not of size inbetween 1 and 4 (incl.).");
		}

		return uncheckedByteArrayToLongLowByteFirst(data);
	}

	public static long uncheckedByteArrayToLongLowByteFirst(Byte[] data) {
		long retVal = 0;
		for (int i = data.length - 1; i >= 0; --i) {
			// Byte i lands at bit 8*i, so {0x34, 0x12} gives 0x1234; this method makes no length
			// check.
			retVal |= (long) (data[i] & 0xFF) << (i * 8);
		}
		return retVal;
	}

	/**
	 * May only be used for values which actually do not exceed the size of the byte[]
	 *
	 * @param value  long to convert
	 * @param length length of desired byte array [0-4]
	 * @return byte array representation of value
	 * @throws JctProtocolException
	 */
	public static byte[] longToByteArray(long value, int length) throws JctProtocolException {
		if (length > 4 || length < 0) {
			throw new JctProtocolException("The given length of " + length + " is not inbetween 0 and 4 (incl.).");
		}

		// Length 0 returns an empty array; value 0x1234 with length 2 gives {0x34, 0x12}.
		byte[] data = new byte[length];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) ((value & (0xFF << (i * 8))) >> (i * 8));
		}

		return data;
	}

	public static byte[] toPrimitiveByteArray(Byte[] data) {
		byte[] tmpData = new byte[data.length];
		int j = 0;
		for (Byte b : data) {
			// Unboxing a null element throws NullPointerException.
			tmpData[j++] = b;
		}
		return tmpData;
	}

	public static byte[] toPrimitiveByteArray(List<Byte> data) {
		byte[] tmpData = new byte[data.size()];
		int j = 0;
		for (Byte b : data) {
			tmpData[j++] = b;
		}
		return tmpData;
	}

	public static Byte[] toObjectByteArray(byte[] data) {
		Byte[] tmpData = new Byte[data.length];
		int i = 0;
		for (byte b : data) {
			tmpData[i++] = b;
		}
		return tmpData;
	}

	public static String toString(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X", data[i]));
			// The separator goes only between bytes, so {0x0A, 0xFF} becomes "0A FF" and an empty
			// array gives an empty string.
			if (i < data.length - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static String toString(byte[] data) {
		return toString(data, " ");
	}

	/**
	 * returns output of data as concatenated string (without separators)
	 *
	 * @param data to format
	 * @return data as formatted string
	 */
	public static String toCompactString(byte[] data) {
		return toString(data, "");
	}

	public static String toString(String[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			sb.append(args[i]);
			if (i < args.length - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	public static String fromCString(char[] data) {
		StringBuilder sb = new StringBuilder();
		for (char c : data) {
			// Stops at the first NUL char; if there is none, every char is kept.
			if (c == 0x00) {
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @param string a hexadecimal char sequence without 0x prefix (separated by spaces is ok)
	 * @return the bytes described by the string, in the same order
	 * @throws JctProtocolException
	 */
	public static byte[] bytesFromString(String string) throws JctProtocolException {
		// Whitespace is removed before the length check, so "0a ff" is valid and yields {0x0A,
		// 0xFF}. An error position refers to the string without spaces.
		String stringWithoutSpaces = string.replaceAll("\\s+", "");

		int len = stringWithoutSpaces.length();
		String errorStandard = "Invalid hexadecimal string: " + stringWithoutSpaces;
		if (len % 2 != 0) {
			throw new JctProtocolException(errorStandard + "(length is not even)");
		}
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int digit1 = Character.digit(stringWithoutSpaces.charAt(i), 16);
			int digit2 = Character.digit(stringWithoutSpaces.charAt(i + 1), 16);
			// Character.digit returns -1 for anything that is not a hex digit, and this check
			// rejects it.
			if (digit1 < 0 || digit1 > 15 || digit2 < 0 || digit2 > 15) {
				throw new JctProtocolException(errorStandard + String.format("(at position %d)", i));
			}
			data[i / 2] = (byte) ((digit1 << 4) + digit2);
		}
		return data;
	}

	public static int getAsInt(byte[] values, int start, int end) {
		// A null array gives 0 without checking the range.
		if (null == values) {
			return 0;
		}
		if (start < 0 || end <= start || end > values.length) {
			throw new JctUncheckedException(String.format("Invalid range: [%d-%d[, data: %s", start, end, ArrayUtil.toString(values)));
		}

		// The half-open range is read high byte first, so {0x01, 0x02, 0x03} with start 1 and end
		// 3 gives 0x0203 = 515.
		byte[] range = Arrays.copyOfRange(values, start, end);
		int value = 0;
		for (int power = 8 * (range.length - 1), i = 0; i < range.length; i++) {
			value |= (range[i] & 0xFF) << power;
			power -= 8;
		}
		return value;
	}

	public static byte[] concat(byte[] array1, byte[] array2) {
		int len1 = array1.length;
		int len2 = array2.length;
		byte[] result = new byte[len1 + len2];
		System.arraycopy(array1, 0, result, 0, len1);
		System.arraycopy(array2, 0, result, len1, len2);
		return result;
	}

	public static void fill(byte[] array, int value) {
		// Only 0 to 255 is accepted; 0xFF is stored as the byte -1.
		if (value < 0 || value > 0xFF) {
			throw new JctUncheckedException("Invalid value: " + value);
		}
		byte byteValue = (byte)value;
		for (int i = 0; i < array.length; i++) {
			array[i] = byteValue;
		}
	}

	private ArrayUtil() {
		throw new AssertionError("Utility class");
	}
}
