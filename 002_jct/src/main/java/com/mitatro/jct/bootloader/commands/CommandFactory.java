package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory class for methods to create a {@link Command} object-instance from some source.
 * 
 *
 */
public class CommandFactory {
    
    /**
     * 0x100 is the 256-byte file header skipped before parsing.
     */
    private static final int BIN_FILE_HEADER = 0x100;
    
    /**
     * Creates an instance of {@link Command} from a given byte array.
     * 
     * @param data
     *            raw bytes used to construct a {@link Command}
     * @return the created command from the byte array.
     * @throws JctProtocolException
     *             if the bytearray can't be used to create a command.
     */
    public static Command getFromByteArray(final byte[] data) throws JctProtocolException {
        return CommandFactory.getFromByteArray(data, 0);
    }

    /**
     * Creates an instance of {@link Command} from a given byte array at a given index position.
     * 
     * @param data
     *            whole firmware provided as a byte array.
     * @param position
     *            the position from where on the data is used to create the new instance.
     * @return the created command from the byte array.
     * @throws JctProtocolException
     *             if the bytearray can't be used to create a command.
     */
    public static Command getFromByteArray(final byte[] data, final int position) throws JctProtocolException {
        Command cmd = null;
        // The version is read from bytes 2..3 of each command and selects the command class.
        // Header length alone does not decide.
        final int commandVersion = EndianUtil.fromBigEndianSafe(data, 2 + position, 2);

        switch (commandVersion) {
            case 0x0100:
            case 0x0200:
                {
                    final int headerLength = EndianUtil.fromBigEndianSafe(data, 0 + position, 2);
                    // Length 8 selects the plain command. Every other length goes to
                    // CommandEncrypted, which accepts only 32.
                    if (headerLength == 8) {
                        cmd = new CommandGeneral(data, position);
                    } else {
                        cmd = new CommandEncrypted(data, position);
                    }
                    break;
                }

            case 0x0003:
            case 0x0102:
            case 0x0202:
                cmd = CommandMassStorage.buildFirmwareUploadCommand(data, position);
                break;

            case 0x0300:
                cmd = new CommandVersion3(data, position);
                break;

            default:
                throw new JctProtocolException(String.format(
                        "The command 0x%04X at firmware byte number 0x%08X (may excluding 256 byte header) is not a legit command version 0x%04X.",
                        EndianUtil.fromBigEndianSafe(data, 4 + position, 2), position, commandVersion));
        }
        return cmd;
    }

    /**
     * Returns a list of commands from a given file (and an optional existing header in that file).
     * 
     * @param file
     *            the file containing commands (inclusive a optional header).
     * @param isHeaderIncluded
     *            flag to mark whether the file starts with a 256 byte header.
     * @return the commands parsed from the file.
     * @throws JctProtocolException
     *             if the data can't be parsed into commands.
     * @throws JctResourceException
     *             if a command can't be converted back into its array form.
     * @throws IOException
     *             if the file can't be read.
     */
    public static List<Command> getCommandsFromBytes(File file, boolean isHeaderIncluded) throws JctProtocolException, JctResourceException, IOException{
        byte[] data = Files.readAllBytes(file.toPath());
        
        // The 256 byte header is not needed here, so we copy the array
        // without the first 256 bytes.
        if (isHeaderIncluded) {
            // A file shorter than 256 bytes makes copyOfRange throw IllegalArgumentException,
            // because the start lies past the end.
            data = Arrays.copyOfRange(data, BIN_FILE_HEADER, data.length);
        }
        
        return getCommandsFromBytes(data);
    }
    
    /**
     * Parse all commands from the array and create the commandWrapper List. Every Command type has
     * his length included, and that can be 0 until ~65kB and is the most important information for
     * the parser to go on to the next command.
     *
     * @param data
     *            the data the commands should be created from
     */
    public static List<Command> getCommandsFromBytes(final byte[] data) throws JctProtocolException, JctResourceException {
        final List<Command> bootloaderCommands = new ArrayList<Command>();
        boolean endOfFirmware = false;
        int readPointer = 0;

        // Every command starts at the end of the previous one, so the loop continues until the
        // array is processed.
        while (!endOfFirmware) {
            final Command cmd = CommandFactory.getFromByteArray(data, readPointer);
            bootloaderCommands.add(cmd);
            // The step is the serialized size, 32 plus the data length for encrypted commands. An
            // erase block therefore always advances 1056 bytes, whatever its header says.
            readPointer += cmd.asArray().length;
            // Parsing stops once the pointer reaches or passes the end. Any leftover tail shorter
            // than a command is still read as one.
            if (readPointer >= data.length) {
                endOfFirmware = true;
            }
        }
        return bootloaderCommands;
    }

    /**
     * Hidden private constructor. This class contains static methods only.
     */
    private CommandFactory() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Utility class");
    }

}
