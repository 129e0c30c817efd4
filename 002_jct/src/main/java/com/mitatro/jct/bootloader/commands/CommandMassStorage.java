/*
 * Builds and parses bootloader mass-storage commands, which carry a 20-byte little-endian header.
 * Byte 0 holds the header length and byte 1 an encryption flag, followed by version, command, data
 * length, address, CRC and salt, with the payload from byte 20. Outgoing commands come from the
 * nested builder, which fills the instance through package-private setters; incoming ones come
 * from parsing a raw array. asArray assembles the bytes once, optionally passing address, CRC,
 * salt and payload through a BootloaderKeychange. It caches the result in cmdAsArrays, so every
 * later call returns identical bytes.
 */
package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.EncrypdetBlock;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.firmwaregenerator.FirmwareGeneratorUtil;
import com.mitatro.jct.utils.Crc32;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CommandMassStorage extends CommandGeneral {

    /**
     * FIRMWARE_UPLOAD pads the serialized command to a fixed 512 bytes and gets a random default
     * payload; WRITE_TO_ADDRESS sizes the command to its payload unless encryption is on.
     */
    public enum MassStorageCommandType {
        FIRMWARE_UPLOAD, WRITE_TO_ADDRESS
    }

    // Sizes
    private static final int SALT_SIZE = 4;
    private static final int CRC_SIZE = 4;
    private static final int ADDRESS_SIZE = 4;

    // Positions
    private static final int POS_DATA = 20;
    private static final int POS_SALT = 16;
    private static final int POS_CRC = 12;
    private static final int POS_ADDRESS = 8;
    private static final int POS_DATA_LENGTH = 6;
    private static final int POS_COMMAND = 4;
    private static final int POS_HEADER_VERSION = 2;

    // Overall sizes
    private static final int HEADER_SIZE = POS_DATA;
    /**
     * Payload room in the fixed-size command; COMMAND_SIZE is these 492 bytes plus the 20-byte
     * header, i.e. 512.
     */
    private static final int DATA_SIZE = 492;
    /**
     * With SIMPLE encryption the payload may be at most 484 bytes, because address, CRC and salt
     * (12 bytes) are encrypted along with it, giving a 496-byte plaintext block.
     */
    private static final int DATA_SIZE_FOR_ENCRYPTION = 484;
    private static final int DATA_SIZE_FOR_ENCRYPTION_OVERALL = DATA_SIZE_FOR_ENCRYPTION
            + SALT_SIZE + CRC_SIZE + ADDRESS_SIZE;
    private static final int COMMAND_SIZE = DATA_SIZE + HEADER_SIZE;

    private EncryptionType encryptionType;
    private byte[] address;
    private byte[] crc;
    private byte[] salt;
    private BootloaderKeychange keyChanger;
    private MassStorageCommandType commandType;
    private File keyFile;
    /**
     * Serialized command, built on the first asArray call or copied from the parsed input. Once
     * set it is returned unchanged, so later setter calls no longer affect the output.
     */
    private byte[] cmdAsArrays;

    public static CommandMassStorage buildFirmwareUploadCommand(byte[] readData) throws JctProtocolException {
        return new CommandMassStorage(readData);
    }
    
    public static CommandMassStorage buildFirmwareUploadCommand(byte[] readData, int position) throws JctProtocolException {
        return new CommandMassStorage(readData, position);
    }

    public static CommandMassStorageBuilder buildFirmwareUploadCommand() {
        return new CommandMassStorageBuilder(MassStorageCommandType.FIRMWARE_UPLOAD);
    }

    public static CommandMassStorageBuilder buildWriteToAddressCommand() {
        return new CommandMassStorageBuilder(MassStorageCommandType.WRITE_TO_ADDRESS);
    }

    /**
     * Builder class. Usage:</br>
     * <code>
     * CommandMassStorage.buildFirmwareUploadCommand()<br> <br>
     * &nbsp;&nbsp;&nbsp;.withHeaderVersion(version)<br>
     * &nbsp;&nbsp;&nbsp;.withCommand(command)<br>
     * &nbsp;&nbsp;&nbsp;.withData(data)<br>
     * &nbsp;&nbsp;&nbsp;.withAddress(address)<br>
     * &nbsp;&nbsp;&nbsp;.withEncryptionType(encryptionType)<br>
     * &nbsp;&nbsp;&nbsp;.withSalt(salt)<br>
     * &nbsp;&nbsp;&nbsp;.withKeyFile(keyFile)<br>
     * &nbsp;&nbsp;&nbsp;.withKeyChanger(keyChanger)<br>
     * &nbsp;&nbsp;&nbsp;.build()
     * </code>
     * <p>
     * or<br>
     * <br>
     * <code>
     * CommandMassStorage.buildWriteToAddressCommand()<br> <br>
     * &nbsp;&nbsp;&nbsp;.withHeaderVersion(version)<br>
     * &nbsp;&nbsp;&nbsp;.withCommand(command)<br>
     * &nbsp;&nbsp;&nbsp;.withData(data)<br>
     * &nbsp;&nbsp;&nbsp;.withAddress(address)<br>
     * &nbsp;&nbsp;&nbsp;.withEncryptionType(encryptionType)<br>
     * &nbsp;&nbsp;&nbsp;.withSalt(salt)<br>
     * &nbsp;&nbsp;&nbsp;.withKeyFile(keyFile)<br>
     * &nbsp;&nbsp;&nbsp;.withKeyChanger(keyChanger)<br>
     * &nbsp;&nbsp;&nbsp;.build()<br>
      * </code>
     * 
     * @see CommandMassStorage#buildFirmwareUploadCommand()
     * @see CommandMassStorage#buildWriteToAddressCommand()
     */
    public static class CommandMassStorageBuilder extends CommandGeneralBuilder {
        private MassStorageCommandType commandType;
        private EncryptionType encryptionType;
        private byte[] address;
        private byte[] salt;
        private File keyFile;
        private BootloaderKeychange keyChanger;

        /**
         * Defaults are no encryption, zero address and salt, and header version 0x0202. A firmware
         * upload also starts with 492 random payload bytes, which withData replaces.
         */
        private CommandMassStorageBuilder(MassStorageCommandType commandType) {
            this.commandType = commandType;
            this.encryptionType = EncryptionType.NONE;
            this.address = new byte[] { 0x00, 0x00, 0x00, 0x00 };
            this.salt = new byte[] { 0x00, 0x00, 0x00, 0x00 };
            headerVersion = 0x0202;
            if (commandType == MassStorageCommandType.FIRMWARE_UPLOAD) {
                data = new byte[DATA_SIZE];
                FirmwareGeneratorUtil.fillWithRandomData(data);
            }
        }

        @Override
        public CommandMassStorageBuilder withHeaderVersion(int headerVersion) {
            super.withHeaderVersion(headerVersion);
            return this;
        }

        @Override
        public CommandMassStorageBuilder withCommand(int command) {
            super.withCommand(command);
            return this;
        }

        @Override
        public CommandMassStorageBuilder withData(byte[] data) {
            super.withData(data);
            return this;
        }

        /**
         * The address is stored as the little-endian bytes from EndianUtil; asArray uses only its
         * first four bytes.
         */
        public CommandMassStorageBuilder withAddress(long address) {
            this.address = EndianUtil.toLittleEndianLong(address);
            return this;
        }

        public CommandMassStorageBuilder withSalt(byte[] salt) {
            this.salt = Arrays.copyOf(salt, salt.length);
            return this;
        }

        public CommandMassStorageBuilder withEncryptionType(EncryptionType encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }

        public CommandMassStorageBuilder withKeyFile(File keyFile) {
            this.keyFile = keyFile;
            return this;
        }

        public CommandMassStorageBuilder withKeyChanger(BootloaderKeychange keyChanger) {
            this.keyChanger = keyChanger;
            return this;
        }

        @Override
        public CommandMassStorage build() {
            CommandMassStorage commandMassStorage = new CommandMassStorage(commandType);

            commandMassStorage.setCommand(this.command);
            commandMassStorage.setData(this.data);

            commandMassStorage.setHeaderVersion(this.headerVersion);
            commandMassStorage.setAddress(this.address);

            commandMassStorage.setEncryptionType(this.encryptionType);
            commandMassStorage.setSalt(this.salt);
            commandMassStorage.setKeyFile(this.keyFile);
            commandMassStorage.setKeyChanger(keyChanger);
            return commandMassStorage;
        }
    }

    /**
     * Runs CommandGeneral's no-argument constructor first, then replaces its 8-byte header length
     * with 20. The CRC starts at zero, which asArray and getCrc read as not yet computed.
     */
    private CommandMassStorage(MassStorageCommandType commandType) {
        this.commandType = commandType;
        this.crc = new byte[] { 0x00, 0x00, 0x00, 0x00 };
        this.headerLength = HEADER_SIZE;
    }

    private CommandMassStorage(byte[] readData) throws JctProtocolException {
        this(readData, 0);
    }

    /**
     * Parsed commands are always typed as FIRMWARE_UPLOAD, whatever the command field holds.
     */
    private CommandMassStorage(byte[] readData, int position) throws JctProtocolException {
        this(MassStorageCommandType.FIRMWARE_UPLOAD);
        fillMemberVarialblesFromData(readData, position);
    }
    
    @Override
    public byte[] asArray() throws JctResourceException, JctProtocolException {
        // Returning the cached bytes keeps random padding and salt stable across calls; a parsed
        // command returns its received 512 bytes as read.
        if (cmdAsArrays != null) {
            return Arrays.copyOf(cmdAsArrays, cmdAsArrays.length);
        }

        // Firmware uploads and encrypted commands are always 512 bytes; an unencrypted
        // write-to-address is exactly header plus payload, e.g. 10 payload bytes give 30.
        if (commandType == MassStorageCommandType.FIRMWARE_UPLOAD || encryptionType == EncryptionType.SIMPLE) {
            cmdAsArrays = new byte[COMMAND_SIZE];
        } else {
            cmdAsArrays = new byte[HEADER_SIZE + data.length];
        }

        // The random fill comes first, so any byte not written below, such as the space after a
        // short payload in a 512-byte command, holds random data rather than zeros.
        FirmwareGeneratorUtil.fillWithRandomData(cmdAsArrays);
        cmdAsArrays[0x00] = (byte) HEADER_SIZE;
        // Byte 1 flags encryption: 0x80 for SIMPLE, 0x00 for NONE; parsing reads it back the same
        // way.
        cmdAsArrays[0x01] = (byte) (encryptionType == EncryptionType.NONE ? 0x00 : 0x80);

        this.placeArrayContent(cmdAsArrays, this.headerVersion, POS_HEADER_VERSION);
        this.placeArrayContent(cmdAsArrays, this.command, POS_COMMAND);
        // The header's data length is the payload array's length, not any separately stored
        // length.
        this.placeArrayContent(cmdAsArrays, this.data.length, POS_DATA_LENGTH);

        if (encryptionType == EncryptionType.SIMPLE) {
            if (this.data.length > DATA_SIZE_FOR_ENCRYPTION) {
                throw new JctProtocolException(
                        "The data length for usb encrypted command has to be less or equal " +
                                DATA_SIZE_FOR_ENCRYPTION +
                                " but is " + this.data.length);
            }

            // The plaintext block is 496 bytes: address at 0, CRC at 4, salt at 8, payload at 12;
            // a shorter payload leaves zeros at the end.
            byte[] dataToEncrypt = new byte[DATA_SIZE_FOR_ENCRYPTION_OVERALL];
            System.arraycopy(this.address, 0x00, dataToEncrypt, 0, ADDRESS_SIZE);
            // In encrypted mode the CRC over the plain payload is always recomputed, replacing any
            // stored value.
            this.crc = EndianUtil.toLittleEndianLong(Crc32.calculateBootloaderCrc32(this.data, 0, this.data.length));
            System.arraycopy(this.crc, 0x00, dataToEncrypt, ADDRESS_SIZE, CRC_SIZE);
            // The salt is refilled in place with random bytes, so any salt given to the builder is
            // overwritten and getSalt returns the new salt after this call.
            FirmwareGeneratorUtil.fillWithRandomData(this.salt);
            System.arraycopy(this.salt, 0x00, dataToEncrypt, ADDRESS_SIZE + CRC_SIZE, this.salt.length);
            System.arraycopy(this.data, 0x00, dataToEncrypt, ADDRESS_SIZE + CRC_SIZE + SALT_SIZE, this.data.length);

            EncrypdetBlock encryptUsbData;
            try {
                // keyChanger and keyFile must have been set before this point. IOException and
                // JctResourceException from encryption are rethrown as JctProtocolException.
                encryptUsbData = this.keyChanger.encryptUsbData(dataToEncrypt, this.keyFile, 0);
            } catch (IOException | JctResourceException e1) {
                throw new JctProtocolException("The encryption file could not be used.", e1);
            }
            byte[] encryptData = encryptUsbData.getData();
            // The encrypted block is written from offset 8 (ADDRESS_SIZE twice), which equals
            // POS_ADDRESS, so it covers the address, CRC, salt and payload fields. Header bytes 0
            // to 7 stay readable.
            System.arraycopy(encryptData, 0x00, cmdAsArrays, ADDRESS_SIZE + ADDRESS_SIZE, encryptData.length);
        } else {
            // Without encryption a nonzero stored CRC is kept; a zero one is computed over the
            // payload and stored little-endian.
            if (isCrcEmpty()) {
                crc = EndianUtil.toLittleEndianLong(Crc32.calculateBootloaderCrc32(data, 0, data.length));
            }
            System.arraycopy(this.address, 0x00, cmdAsArrays, POS_ADDRESS, ADDRESS_SIZE);
            System.arraycopy(this.crc, 0x00, cmdAsArrays, POS_CRC, CRC_SIZE);
            System.arraycopy(this.salt, 0x00, cmdAsArrays, POS_SALT, SALT_SIZE);
            // A payload larger than the buffer's room after byte 20 (492 bytes for a firmware
            // upload) makes System.arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(this.data, 0x00, cmdAsArrays, POS_DATA, this.data.length);
        }
        return Arrays.copyOf(cmdAsArrays, cmdAsArrays.length);
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public byte[] getAddress() {
        return Arrays.copyOf(address, address.length);
    }

    /**
     * When the CRC is still zero, it is computed and stored on first use, the same way the
     * unencrypted branch of asArray does.
     */
    public byte[] getCrc() {
        if (isCrcEmpty()) {
            crc = EndianUtil.toLittleEndianLong(Crc32.calculateBootloaderCrc32(data, 0, data.length));
        }
        return Arrays.copyOf(crc, crc.length);
    }

    /**
     * A CRC counts as unset when its four little-endian bytes read as zero.
     */
    private boolean isCrcEmpty() {
        return (EndianUtil.fromLittleEndian(this.crc, 0, CRC_SIZE) == 0);
    }

    public byte[] getSalt() {
        return Arrays.copyOf(salt, salt.length);
    }

    void setEncryptionType(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    /**
     * Stores the array without copying it; asArray reads its first four bytes.
     */
    void setAddress(byte[] address) {
        this.address = address;
    }

    void setSalt(byte[] salt) {
        this.salt = Arrays.copyOf(salt, salt.length);
    }

    public void setKeyChanger(BootloaderKeychange keyChanger) {
        this.keyChanger = keyChanger;
    }

    /**
     * Parses the 20-byte header starting at offset. Byte 0, read unsigned, must equal 20,
     * otherwise JctProtocolException.
     */
    private void fillMemberVarialblesFromData(byte[] data, int offset) throws JctProtocolException {
        int length = data[offset + 0x00] & 0xFF;
        if (length != HEADER_SIZE) {
            throw new JctProtocolException("Bootloder mass storage header length not " + HEADER_SIZE + " but " + data[offset + 0x00]);
        }
        this.headerLength = HEADER_SIZE;
        // Only exactly 0x80 marks SIMPLE encryption; any other value is read as NONE. The payload
        // is kept as received and not decrypted.
        this.encryptionType = (data[offset + 0x01] == (byte) 0x80 ? EncryptionType.SIMPLE : EncryptionType.NONE);
        this.headerVersion = (int) EndianUtil.fromLittleEndian(data, offset + POS_HEADER_VERSION, 2);
        this.command = (int) EndianUtil.fromLittleEndian(data, offset + POS_COMMAND, 2);
        int dataLength = (int) EndianUtil.fromLittleEndian(data, offset + POS_DATA_LENGTH, 2);
        this.address = Arrays.copyOfRange(data, offset + POS_ADDRESS, offset + POS_ADDRESS + ADDRESS_SIZE);
        this.crc = Arrays.copyOfRange(data, offset + POS_CRC, offset + POS_CRC + CRC_SIZE);
        this.salt = Arrays.copyOfRange(data, offset + POS_SALT, offset + POS_SALT + SALT_SIZE);
        // copyOfRange pads with zeros when the header's data length runs past the input's end.
        this.data = Arrays.copyOfRange(data, offset + POS_DATA, offset + POS_DATA + dataLength);
        
        // Caches 512 bytes from offset regardless of the payload length, zero-padded if the input
        // is shorter, so asArray returns these raw bytes.
        cmdAsArrays = Arrays.copyOfRange(data, offset, offset + COMMAND_SIZE);
    }
    
    @Override
    protected void placeArrayContent(byte[] destination, int value, int position) {
        // These are little-endian counterparts of CommandGeneral's big-endian writers, so every
        // header field written by asArray comes out little-endian.
        byte[] data = EndianUtil.toLittleEndianInt(value);
        System.arraycopy(data, 0, destination, position, data.length);
    }

    @Override
    protected void placeArrayContent(byte[] destination, long value, int position) {
        byte[] data = EndianUtil.toLittleEndianLong(value);
        System.arraycopy(data, 0, destination, position, data.length);
    }
    
    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Reports the payload array's length, or 0 when there is none, ignoring the data length field
     * kept in CommandGeneral.
     */
    @Override
    public int getDataLength() {
        if (this.data == null) {
            return 0;
        }
        return this.data.length;
    }
}
