/*
 * Represents a version-3 bootloader command with a 16-byte big-endian header. Header length,
 * version 0x0300, command and data length take two bytes each at offsets 0 to 6, followed by a
 * four-byte address at 8, a four-byte CRC at 12, and the payload. Instances come from the nested
 * builder or from parsing received bytes. asArray writes them back through the inherited
 * big-endian placeArrayContent. The crcSet flag, set by these paths, decides whether getCrc
 * returns the stored CRC or computes one over the payload.
 */
package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.Crc32;

import java.util.Arrays;
import java.util.Optional;

public class CommandVersion3 extends CommandGeneral {

    private long address;

    private long crc;

    /**
     * False only for an instance made with the no-argument constructor. The first getCrc call then
     * computes and caches the CRC, and later payload changes do not update it.
     */
    private boolean crcSet = false;

    /**
     * The implicit CommandGeneral constructor first sets an empty payload, header length 8 and
     * version 0x0200, which are replaced here.
     */
    public CommandVersion3() {
        this.headerLength = 16;
        this.headerVersion = 0x0300;
    }

    public CommandVersion3(byte[] readBytes) throws JctProtocolException {
        this();
        this.parseDataToMembers(readBytes, 0);
    }

    public CommandVersion3(byte[] readBytes, int offset) throws JctProtocolException {
        this();
        this.parseDataToMembers(readBytes, offset);
    }

    /**
     * Builder class. Usage: </br>
     * 
     * <pre>
     * new CommandVersion3Builder()
     *         .withCommand(command)
     *         .withData(data)
     *         .withAddress(address)
     *         .withCrc(crc)
     *         .build()
     * </pre>
     * 
     */
    public static class CommandVersion3Builder {

        private int command;

        private byte[] data;

        private long address;

        private long crc;

        private boolean crcSet = false;

        public CommandVersion3Builder() {
            this.data = new byte[0];
            this.address = 0L;
            this.crc = 0L;
        }

        public CommandVersion3Builder withCommand(int command) {
            this.command = command;
            return this;
        }

        public CommandVersion3Builder withData(byte[] data) {
            this.data = Arrays.copyOf(data, data.length);
            return this;
        }

        public CommandVersion3Builder withAddress(long address) {
            this.address = address;
            return this;
        }

        public CommandVersion3Builder withCrc(long crc) {
            this.crc = crc;
            this.crcSet = true;
            return this;
        }

        /**
         * Without withCrc the CRC is computed over the payload at build time, so withData must
         * come before build for the payload to be covered. An explicit withCrc value is used as
         * given, even 0.
         */
        public CommandVersion3 build() {
            if (!crcSet) {
                this.crc = Crc32.calculateBootloaderCrc32(this.data, 0, this.data.length);
            }
            return new CommandVersion3(this);
        }
    }

    /**
     * Marks the CRC as set in every case, because build has already filled it in.
     */
    private CommandVersion3(CommandVersion3Builder b) {
        this();
        this.command = b.command;
        this.address = b.address;
        this.crc = b.crc;
        this.data = b.data;
        this.crcSet = true;
    }

    @Override
    public byte[] asArray() throws JctResourceException, JctProtocolException {
        byte[] returnValue = new byte[this.headerLength + data.length];
        this.placeArrayContent(returnValue, this.headerLength, 0);
        this.placeArrayContent(returnValue, this.headerVersion, 2);
        this.placeArrayContent(returnValue, this.command, 4);
        // The data length comes from the payload array; address and CRC use the long overload of
        // placeArrayContent.
        this.placeArrayContent(returnValue, this.data.length, 6);
        this.placeArrayContent(returnValue, this.address, 8);
        // getCrc is used instead of the field, so an instance from the no-argument constructor
        // gets its CRC computed here.
        this.placeArrayContent(returnValue, this.getCrc(), 12);
        System.arraycopy(this.data, 0, returnValue, 16, this.data.length);
        return returnValue;
    }

    public long getAddress() {
        return address;
    }

    public long getCrc() {
        if (!this.crcSet) {
            this.crc = Crc32.calculateBootloaderCrc32(this.data, 0, this.data.length);
            this.crcSet = true;
        }
        return crc;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    /**
     * Marks the CRC as set, so getCrc returns this value instead of computing one.
     */
    public void setCrc(long crc) {
        this.crc = crc;
        this.crcSet = true;
    }

    /**
     * Header length must be 16 and version 0x0300, otherwise JctProtocolException; command and
     * data length are big-endian two-byte values.
     */
    private void parseDataToMembers(byte[] readBytes, int offset) throws JctProtocolException {
        this.headerLength = EndianUtil.fromBigEndianSafe(readBytes, 0 + offset, 2);
        if (this.headerLength != 16) {
            throw new JctProtocolException("The header length has to be 16 but is " + headerLength);
        }
        this.headerVersion = EndianUtil.fromBigEndianSafe(readBytes, 2 + offset, 2);
        if (this.headerVersion != 0x0300) {
            throw new JctProtocolException(
                    String.format("The header version has to be 0x0300 but is 0x%04X", headerVersion));
        }

        this.command = EndianUtil.fromBigEndianSafe(readBytes, 4 + offset, 2);
        int dataLength = EndianUtil.fromBigEndianSafe(readBytes, 6 + offset, 2);

        // fromBigEndian returns an Optional for the four-byte address and CRC; an empty result
        // becomes JctProtocolException.
        Optional<Long> tmpLong = EndianUtil.fromBigEndian(readBytes, 8 + offset, 4);
        if (!tmpLong.isPresent()) {
            throw new JctProtocolException("Parsing the address failed.");
        }
        this.address = tmpLong.get();
        tmpLong = EndianUtil.fromBigEndian(readBytes, 12 + offset, 4);
        if (!tmpLong.isPresent()) {
            throw new JctProtocolException("Parsing the crc failed.");
        }
        this.crc = tmpLong.get();

        // The received CRC is stored and marked set without being checked against the payload.
        // copyOfRange pads with zeros if the input is shorter than the data length.
        this.data = Arrays.copyOfRange(readBytes, 16 + offset, 16 + offset + dataLength);
        this.crcSet = true;
    }

    @Override
    public int getDataLength() {
        if (this.data == null) {
            return 0;
        }
        return this.data.length;
    }

    @Override
    public String toString() {
        // Calling toString may compute and cache the CRC through getCrc. The command is printed in
        // decimal and the data as signed byte values.
        return "BootloaderCommandVersion3 [headerLength=" + headerLength + ", headerVersion=" + headerVersion
                + ", command=" + command + ", dataLength=" + getDataLength() + ", address=" + getAddress()
                + ", crc=" + getCrc() + ", data=" + Arrays.toString(data) + "]";
    }
}
