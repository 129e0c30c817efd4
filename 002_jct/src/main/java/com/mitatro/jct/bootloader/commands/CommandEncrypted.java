/*
 * Represents a bootloader command with a 32-byte header carrying an address, a CRC and a 16-byte
 * salt, whose payload is encrypted through a BootloaderKeychange using a key file. The key-file
 * constructor and the Builder produce commands whose data is still plaintext. The parsing
 * constructors read an existing firmware array whose data is already encrypted. The isEncrypted
 * flag decides whether asArray encrypts: a plaintext command is encrypted once, on the first
 * asArray call, replacing data and salt. After that step asArray lays out the header fields
 * followed by the payload.
 */
package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.EncrypdetBlock;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.Crc32;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/**
 * The implementation of the encrypted command.
 * 
 */
public class CommandEncrypted extends CommandGeneral {

    private long address;
    /**
     * Header CRC value; getCrc does not return this field but recomputes a CRC over the current
     * data.
     */
    private long crc;
    /**
     * asArray writes exactly 16 salt bytes, padding a shorter salt with zeros.
     */
    private byte[] salt = new byte[0];

    private BootloaderKeychange keyChanger;
    private File keyFile;
    /**
     * False means data still holds plaintext that asArray must encrypt with keyChanger and
     * keyFile.
     */
    private boolean isEncrypted = false;

    public CommandEncrypted(final File keyFile, final BootloaderKeychange keyChanger) {
        super();
        this.headerLength = 32;
        this.keyFile = keyFile;
        this.keyChanger = keyChanger;
    }

    /**
     * Arrays are copied so later changes to the builder's arrays do not reach the command.
     */
    private CommandEncrypted(final Builder builder) {
        this.headerLength = builder.headerLength;
        this.headerVersion = builder.headerVersion;
        this.command = builder.command;
        this.data = Arrays.copyOf(builder.data, builder.data.length);
        this.address = builder.address;
        this.crc = builder.crc;
        this.salt = Arrays.copyOf(builder.salt, builder.salt.length);
        this.keyChanger = builder.keyChanger;
        this.keyFile = builder.keyFile;
        this.isEncrypted = builder.isEncrypted;
    }

    /**
     * Parsed commands are marked encrypted, so asArray re-serializes their payload as read instead
     * of encrypting it again.
     */
    public CommandEncrypted(final byte[] fwBytes) throws JctProtocolException {
        this.isEncrypted = true;
        fillPrivateMemberFromData(fwBytes, 0);
    }

    public CommandEncrypted(final byte[] fwBytes, final int offset) throws JctProtocolException {
        this.isEncrypted = true;
        fillPrivateMemberFromData(fwBytes, offset);
    }

    @Override
    public byte[] asArray() throws JctProtocolException {
        if (!isEncrypted) {
            // The CRC is taken over the plaintext, before data is replaced by the ciphertext
            // below.
            this.crc = getCrc();
            final EncrypdetBlock eb;
            try {
                eb = this.keyChanger.encryptData(data, keyFile, 0);
            } catch (IOException | JctResourceException e) {
                throw new JctProtocolException("The encryption file could not be used.", null);
            }

            // Replace the private member data with the encrypted one.
            this.data = eb.getData();
            this.salt = eb.getSalt();
            // Setting the flag makes later asArray calls serialize the same ciphertext and salt
            // instead of encrypting again.
            isEncrypted = true;
        }

        // Create general command array and copy all available values into.
        final byte[] returnValue = new byte[headerLength + data.length];
        placeArrayContent(returnValue, headerLength, 0);
        placeArrayContent(returnValue, headerVersion, 2);
        placeArrayContent(returnValue, command, 4);
        // The length field comes from data.length, so a parsed erase datablock command is written
        // back with 1024 here whatever its header held; CommandFactory advances its read pointer
        // by this array's length.
        placeArrayContent(returnValue, data.length, 6);
        System.arraycopy(EndianUtil.toBigEndianLong(this.address), 0, returnValue, 8, 4);
        System.arraycopy(EndianUtil.toBigEndianLong(this.crc), 0, returnValue, 12, 4);
        // copyOf pads a short salt with zeros and cuts a longer one to its first 16 bytes.
        System.arraycopy(Arrays.copyOf(this.salt, 16), 0, returnValue, 16, 16);
        System.arraycopy(this.data, 0, returnValue, 32, this.data.length);
        return returnValue;
    }

    /**
     * The implementation of the builder pattern, which new API to build a new object of
     * {@link CommandEncrypted}.
     * 
     *
     */
    public static class Builder {

        /*
         *  General members (from {@link CommandGeneral}).
         */
        private int headerLength = 32;
        /**
         * 0x200 is a version that CommandFactory parses as a general or encrypted command,
         * depending on header length.
         */
        private int headerVersion = 0x200;
        private int command;
        private byte[] data;

        /*
         *  Specialized members for encrypted commands.
         */
        private long address;
        private long crc;
        private byte[] salt = new byte[0];

        private BootloaderKeychange keyChanger;
        private File keyFile;
        private boolean isEncrypted;

        public Builder() {
            super();
            // Data starts empty so build() can copy it even when withData is never called.
            this.data = new byte[0];
            this.isEncrypted = false;
        }

        public Builder withCommand(final int command) {
            this.command = command;
            return this;
        }

        public Builder withData(final byte[] data) {
            this.data = Arrays.copyOf(data, data.length);
            return this;
        }

        public Builder withAddress(final long address) {
            this.address = address;
            return this;
        }

        public Builder withCrc(final long crc) {
            // Supplying a CRC or salt marks the command as already encrypted, so asArray will not
            // call the key changer.
            isEncrypted = true;
            this.crc = crc;
            return this;
        }

        public Builder withSalt(final byte[] salt) {
            isEncrypted = true;
            this.salt = Arrays.copyOf(salt, salt.length);
            return this;
        }

        public Builder withKeyChanger(final BootloaderKeychange keychange) {
            this.keyChanger = keychange;
            return this;
        }

        public Builder withKeyFile(final File keyFile) {
            this.keyFile = keyFile;
            return this;
        }

        public CommandEncrypted build() {
            return new CommandEncrypted(this);
        }

    }

    public long getAddress() {
        return address;
    }

    public long getCrc() {
        // Computed over data as it is now: the plaintext before the first asArray on an
        // unencrypted command, the ciphertext afterwards or for parsed commands.
        return Crc32.calculateBootloaderCrc32(data, 0, data.length);
    }

    public byte[] getSalt() {
        return Arrays.copyOf(salt, salt.length);
    }

    @Override
    public int getDataLength() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public void setSalt(final byte[] salt) {
        this.salt = Arrays.copyOf(salt, salt.length);
    }

    private void fillPrivateMemberFromData(final byte[] readBytes, final int offset) throws JctProtocolException {
        this.isEncrypted = true;

        // get the header length from the first two bytes at the offset-position.
        headerLength = EndianUtil.fromBigEndianSafe(readBytes, 0 + offset, 2);
        // Only the 32-byte header form is accepted; CommandFactory sends 8-byte headers to
        // CommandGeneral instead.
        if (headerLength != 32) {
            throw new JctProtocolException("The header length has to be 32 but is " + headerLength);
        }
        headerVersion = EndianUtil.fromBigEndianSafe(readBytes, 2 + offset, 2);
        command = EndianUtil.fromBigEndianSafe(readBytes, 4 + offset, 2);

        // An erase datablock command always carries 1024 bytes of data, regardless of the
        // data length in its header.
        int dataLength = EndianUtil.fromBigEndianSafe(readBytes, 6 + offset, 2);
        if (this.command == CommandType.ERASE_DATABLOCK.getId()) {
            dataLength = 1024;
        }

        // The converter returns an empty Optional if parsing fails.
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

        salt = Arrays.copyOfRange(readBytes, 16 + offset, 32 + offset);
        // copyOfRange zero-fills past the end of readBytes, so a truncated final command yields
        // zero-padded data rather than an exception, as long as its start lies within the array.
        data = Arrays.copyOfRange(readBytes, 32 + offset, 32 + dataLength + offset);
    }

    @Override
    public String toString() {
        // Uses getCrc, so the printed CRC is recomputed from data rather than taken from the
        // stored header field.
        return "CommandEncrypted [headerLength=" + headerLength + ", headerVersion=" + headerVersion + ", command="
                + command + ", dataLength=" + getDataLength() + ", address=" + getAddress() + ", crc=" + getCrc()
                + ", salt=" + Arrays.toString(getSalt()) + ", data=" + Arrays.toString(data) + "]";
    }

}
