package com.mitatro.jct.bootloader.functions;

import com.mitatro.jct.bootloader.BootloaderConstants;
import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandEncrypted;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class responsible for managing the encryption related operations and the
 * header block operations.
 */
public abstract class BootloaderFunctions {

    /**
     * The file header block is skipped before parsing. Files shorter than this are rejected.
     */
    private static final int HEADER_LENGTH = 256;

    /**
     * Quickly retrieves the specified byte from a long.
     *
     * @param key A long value
     * @param position The position of the byte to retrieve. Valid values are
     * 0-3.
     * @return the byte at the given position
     */
    public static byte getAsByte(long key, int position) {
        // Example: key 0x12345678 gives 0x78 at position 0, 0x56 at 1, 0x34 at 2 and 0x12 at 3.
        byte returnValue = 0;
        switch (position) {
            case 0:
                returnValue = (byte) (key & 0xFF);
                break;
            case 1:
                returnValue = (byte) ((key & 0xFF00) >> 8);
                break;
            case 2:
                returnValue = (byte) ((key & 0xFF0000) >> 16);
                break;
            case 3:
                returnValue = (byte) ((key & 0xFF000000) >> 24);
                break;
            default:
                throw new JctUncheckedException("Invalid position: " + position);
        }
        return returnValue;
    }

    /**
     * Creates a block header command from the specified information.
     *
     * @param encryptionType to encrypt or not
     * @param bootloaderCommandId the id of the command
     * @param protocolVersion the protocol version to use
     * @param data the data for the block
     * @return A block header command.
     * @throws JctProtocolException If the encryption type is not supported.
     */
    public Command createCommand(EncryptionType encryptionType, int bootloaderCommandId, int protocolVersion, byte[] data)
        throws JctProtocolException {
        switch (encryptionType) {
            case NONE:
                Command command = null;
                // Only exactly 0x0300 selects the version 3 layout. Every other version gets the
                // general layout.
                if (protocolVersion == 0x0300) {
                    command = new CommandVersion3.CommandVersion3Builder().withCommand(bootloaderCommandId)
                        .withData(data).build();
                } else {
                    command = new CommandGeneral.CommandGeneralBuilder().withCommand(bootloaderCommandId)
                        .withData(data).build();
                }
                return command;
            case SIMPLE:
                // SIMPLE is refused with a checked exception, so no command is built for it.
                throw new JctProtocolException("not yet implemented");
            default:
                throw new JctProtocolException("Unknown encryption type " + encryptionType);
        }
    }

    /**
     * Generates bootloader commands from the bytes.
     *
     * @param fwBytes The firmware bytes.
     * @return A list of bootloader commands.
     * @throws JctProtocolException If there's any problem with the protocol.
     *
     */
    @Deprecated
    public List<Command> getCommandsFromBytes(byte[] fwBytes) throws JctProtocolException, JctResourceException {
        final List<Command> bootloaderCommands = new ArrayList<>();
        boolean endOfFirmware = false;
        int readPointer = 0;
        while (!endOfFirmware) {
            final Command cmd = getNextBlockHeader(fwBytes, readPointer);
            if (cmd == null) {
                endOfFirmware = true;
            } else {
                bootloaderCommands.add(cmd);
                // Advance by the full serialized size of the block, so the next read starts at the
                // following block header.
                readPointer += cmd.asArray().length;
                // An exact match ends the loop. If the pointer overshoots, the next read sees
                // fewer than 8 bytes and returns null.
                if (readPointer == fwBytes.length) {
                    endOfFirmware = true;
                }
            }
        }
        return bootloaderCommands;
    }

    /**
     * Generates bootloader commands from the fw file data bytes.
     *
     * @param firmwareFileData the firmware file data, including the 256 byte
     * header block.
     * @return A list of bootloader commands.
     * @throws JctProtocolException If there's any problem with the protocol.
     */
    public List<Command> getCommandsFromFileData(final byte[] firmwareFileData)
        throws JctProtocolException, JctResourceException {
        // A file of exactly 256 bytes passes this check and hands an empty array to the factory.
        if (firmwareFileData.length < HEADER_LENGTH) {
            throw new JctProtocolException("The firmware file data is not large enough to contain a valid firmware");
        }
        // skip the 256 bytes of header block
        final byte[] firmware = Arrays.copyOfRange(firmwareFileData, HEADER_LENGTH, firmwareFileData.length);
        return CommandFactory.getCommandsFromBytes(firmware);
    }

    /**
     * Obtains the progress information from a bootloader status command.
     *
     * @param bootloaderCommand Bootloader command with the bootloader status.
     * @return Progress information as an int.
     */
    public int getProgress(final Command bootloaderCommand) {
        // FW VER 3 is having a 16 byte header block, so the first 8 bytes are not data bytes!
        int offset = 0;
        // A version 3 command with a 16-byte header puts 8 header bytes in front of the progress
        // digits.
        if ((bootloaderCommand.getHeaderVersion() >= BootloaderConstants.BOOTLOADER_PROTOCOL_VERSION_0X0300)
            && (bootloaderCommand.getHeaderLength() == BootloaderConstants.VALID_HEADER_SIZE_16)) {
            offset = 8;
        }
        byte[] data = bootloaderCommand.getData();
        // Progress arrives as three ASCII digits, and a leading space (32) counts as '0' (48). For
        // example, " 42" gives 42 and "100" gives 100. The replacement writes into the array
        // returned by getData.
        if (data[0 + offset] == 32) {
            data[0 + offset] = 48;
        }
        if (data[1 + offset] == 32) {
            data[1 + offset] = 48;
        }
        // The hundreds and tens digits are combined with the ones digit. Characters other than
        // digits are not checked.
        final int first = (data[0 + offset] - 48) * 100;
        final int second = (data[1 + offset] - 48) * 10;
        final int third = data[2 + offset] - 48;
        return first + second + third;
    }

    /**
     * Reads a chunk of bytes directly from the firmware file given (fwBytes)
     * and creates an object with a block header from it.
     *
     * @param fwBytes The entire firmware file as a byte array, from which
     * commands will be retrieved from different positions.
     * @param readPointer The position to start reading from. This should be
     * increased every time by the header size + data size.
     * @return Bootloader command from the position given by readPointer, as a
     * BlockHeader object.
     * @throws JctProtocolException If there's any problem with the protocol.
     */
    protected Command getNextBlockHeader(final byte[] fwBytes, final int readPointer) throws JctProtocolException {
        // Fewer than 8 remaining bytes cannot hold a header, and null tells the caller the
        // firmware has ended.
        if ((fwBytes.length - readPointer) < 8) {
            return null;
        }
        final long headerSize = ArrayUtil.getAsInt(fwBytes, 0 + readPointer, 2 + readPointer);

        // Only header sizes 8, 16 and 32 are accepted. Any other size aborts the whole parse.
        if ((headerSize != BootloaderConstants.VALID_HEADER_SIZE_32) && (headerSize != BootloaderConstants.VALID_HEADER_SIZE_16)
            && (headerSize != BootloaderConstants.VALID_HEADER_SIZE_8)) {
            throw new JctProtocolException("The firmware file does not contain a valid bootloader header block. "
                + "A header block size of " + headerSize + " is not supported.");
        }
        Command cmd = null;
        // A 32-byte header selects the encrypted layout, a 16-byte header selects the version 3
        // layout, and an 8-byte header selects the general layout.
        if (headerSize == BootloaderConstants.VALID_HEADER_SIZE_32) {
            cmd = new CommandEncrypted(fwBytes, readPointer);
        } else if (headerSize == BootloaderConstants.VALID_HEADER_SIZE_16) {
            cmd = new CommandVersion3(fwBytes, readPointer);
        } else if (headerSize == BootloaderConstants.VALID_HEADER_SIZE_8) {
            cmd = new CommandGeneral(fwBytes, readPointer);
        }

        return cmd;
    }
}
