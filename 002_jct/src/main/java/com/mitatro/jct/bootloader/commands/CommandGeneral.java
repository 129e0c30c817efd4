/*
 * Represents a bootloader command with an 8-byte header and converts it between object form and
 * bytes. A command comes from the public constructors, from the nested builder, or from parsing a
 * received array. Parsing checks the header length and version, then picks how many payload bytes
 * to copy by command ID. asArray writes the header fields at offsets 0, 2, 4 and 6 through
 * placeArrayContent, which subclasses override to change byte order, and appends the payload from
 * offset 8. The stored data length is kept apart from the payload array, so the two can differ.
 */
package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.util.Arrays;

public class CommandGeneral implements Command {

    protected int headerLength;

    protected int headerVersion;

    protected int command;

    /**
     * Data length as sent in the header. It is set from the parsed header, the constructor
     * argument or the builder, and is never recomputed from data, so asArray writes it even when
     * it disagrees with data.length.
     */
    private int dataLength;

    protected byte[] data;

    public CommandGeneral() {
        this.data = new byte[0];
        this.headerLength = 8;
        this.headerVersion = 0x0200;
    }

    public CommandGeneral(byte[] readBytes) throws JctProtocolException {
        this();
        this.parseData(readBytes, 0);
    }

    public CommandGeneral(byte[] readBytes, int offset) throws JctProtocolException {
        this();
        this.parseData(readBytes, offset);
    }

    /**
     * The dataLength argument is stored as given, not taken from data; for example (0x1234, 4, new
     * byte[2]) yields a 10-byte array whose header still claims 4 payload bytes.
     */
    public CommandGeneral(int command, int dataLength, byte[] data) {
        this();
        this.command = command;
        this.dataLength = dataLength;
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * Builder class. Usage:</br>
     * <code>
     * new CommandGeneralBuilder()<br>
     * &nbsp;&nbsp;&nbsp;.withHeaderVersion(version).withCommand(command).withData(data).build()
     * </code>
     */
    public static class CommandGeneralBuilder {
        protected int headerVersion;

        protected int command;

        protected int dataLength;

        protected byte[] data;

        public CommandGeneralBuilder() {
            this.data = new byte[0];
            this.headerVersion = 0x0200;
        }

        public CommandGeneralBuilder withHeaderVersion(int headerVersion) {
            this.headerVersion = headerVersion;
            return this;
        }

        public CommandGeneralBuilder withCommand(int command) {
            this.command = command;
            return this;
        }

        /**
         * withData also sets the length, so whichever of withData and withDataLength is called
         * last decides the header's data length.
         */
        public CommandGeneralBuilder withDataLength(int dataLength) {
            this.dataLength = dataLength;
            return this;
        }

        public CommandGeneralBuilder withData(byte[] data) {
            this.data = Arrays.copyOf(data, data.length);
            this.dataLength = data.length;
            return this;
        }

        public CommandGeneral build() {
            return new CommandGeneral(this);
        }
    }

    /**
     * Takes the builder's data array directly; that array is either the empty default or the
     * private copy withData made.
     */
    private CommandGeneral(CommandGeneralBuilder bcgb) {
        this();
        this.headerVersion = bcgb.headerVersion;
        this.command = bcgb.command;
        this.dataLength = bcgb.dataLength;
        this.data = bcgb.data;
    }

    @Override
    public byte[] asArray() throws JctProtocolException, JctResourceException {
        // The buffer holds the header plus the whole payload, so its size follows data.length, not
        // the dataLength field; the header fields use the byte order of placeArrayContent.
        byte[] returnValue = new byte[this.headerLength + data.length];
        this.placeArrayContent(returnValue, this.headerLength, 0);
        this.placeArrayContent(returnValue, this.headerVersion, 2);
        this.placeArrayContent(returnValue, this.command, 4);
        this.placeArrayContent(returnValue, this.dataLength, 6);
        System.arraycopy(this.data, 0, returnValue, 8, this.data.length);
        return returnValue;
    }

    @Override
    public int getHeaderLength() {
        return this.headerLength;
    }

    @Override
    public int getHeaderVersion() {
        return this.headerVersion;
    }

    @Override
    public int getCommand() {
        return this.command;
    }

    @Override
    public int getDataLength() {
        return this.dataLength;
    }

    @Override
    public byte[] getData() {
        return Arrays.copyOf(this.data, this.data.length);
    }

    protected void setHeaderVersion(int headerVersion) {
        this.headerVersion = headerVersion;
    }

    protected void setCommand(int command) {
        this.command = command;
    }

    protected void setData(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
    }

    @Override
    public String toString() {
        return "CommandGeneral [headerLength=" + headerLength +
                ", headerVersion=" + headerVersion +
                String.format(", command=0x%04X", command) +
                ", dataLength=" + this.getDataLength() +
                ", data=[" + this.dataToString() +
                "]" +
                "]";
    }

    /**
     * True only for command values 0x0201 and 0x0202.
     */
    protected boolean isMassStorageHeader() {
        return (this.command == 0x0201
                || this.command == 0x0202);
    }
    
    /**
     * Both overloads write the big-endian bytes from EndianUtil at the given position;
     * CommandMassStorage overrides them to write little-endian, which changes the byte order of
     * every field that asArray writes there.
     */
    protected void placeArrayContent(byte[] destination, int value, int position) {
        byte[] tmpData = EndianUtil.toBigEndianInt(value);
        System.arraycopy(tmpData, 0, destination, position, tmpData.length);
    }

    protected void placeArrayContent(byte[] destination, long value, int position) {
        byte[] tmpData = EndianUtil.toBigEndianLong(value);
        System.arraycopy(tmpData, 0, destination, position, tmpData.length);
    }

    /**
     * Reads the four header fields as big-endian two-byte values starting at offset. Anything but
     * header length 8 and version 0x0100 or 0x0200 is rejected with JctProtocolException.
     */
    private void parseData(byte[] readBytes, int offset) throws JctProtocolException {
        this.headerLength = EndianUtil.fromBigEndianSafe(readBytes, 0+offset, 2);
        if (this.headerLength != 8) {
            throw new JctProtocolException("The header length has to be 8 but is " + headerLength);
        }
        this.headerVersion = EndianUtil.fromBigEndianSafe(readBytes, 2+offset, 2);
        if (this.headerVersion != 0x0100
                && this.headerVersion != 0x0200) {
            throw new JctProtocolException(String.format("The header 0x%04X is not allowed.", this.headerVersion));
        }
        this.command = EndianUtil.fromBigEndianSafe(readBytes, 4+offset, 2);
        this.dataLength = EndianUtil.fromBigEndianSafe(readBytes, 6+offset, 2);

        // Payload size depends on the command: ERASE_DATABLOCK keeps no payload,
        // WRITE_DATABLOCK_IN_DATAFLASH always takes 1024 bytes whatever the header says, and any
        // other command takes dataLength bytes. Arrays.copyOfRange pads with zeros when the input
        // ends early, e.g. 5 bytes left for dataLength 8 gives 3 trailing zeros.
        if (this.command == CommandType.ERASE_DATABLOCK.getId()) {
            this.data = new byte[0];
        } else if (this.command == CommandType.WRITE_DATABLOCK_IN_DATAFLASH.getId()) {
            this.data = Arrays.copyOfRange(readBytes, 8+offset, 8+offset + 1024);
        } else {
            this.data = Arrays.copyOfRange(readBytes, 8+offset, 8+offset + this.dataLength);
        }
    }

    /**
     * Formats each byte as two hex digits, joined by commas. %X treats a Byte as unsigned, so -1
     * prints as 0xFF, and an empty payload yields an empty string.
     */
    private String dataToString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.data.length; i++) {
            sb.append(String.format("0x%02X", data[i]));
            if (i != this.data.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
