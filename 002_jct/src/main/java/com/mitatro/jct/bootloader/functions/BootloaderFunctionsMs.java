/*
 * Adapts the base bootloader functions to mass storage devices: outgoing commands are built as
 * write-to-address commands at a fixed address, and firmware bytes are cut into commands starting
 * every 512 bytes. getCommandsFromBytes calls the overridden getNextBlockHeader, which stops once
 * fewer than 20 bytes remain and otherwise hands parsing to CommandMassStorage.
 */
package com.mitatro.jct.bootloader.functions;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin class for necessary methods of mass storage devices
 */
public class BootloaderFunctionsMs extends BootloaderFunctions {

    /**
     * A remainder shorter than this, for example a 19-byte tail, yields no command and ends the
     * parsing loop.
     */
    private static final int HEADER_MINIMUM_LENGTH_USB = 20;

    @Override
    public Command createCommand(final EncryptionType encryptionType, final int bootloaderCommandId,
        final int protocolVersion, byte[] data) throws JctProtocolException {
        // create an empty new byte array to avoid nullpointer exception
        if (null == data) {
            data = new byte[0];
        }
        CommandMassStorage.CommandMassStorageBuilder builder
            = CommandMassStorage.buildWriteToAddressCommand();
        // The address stays the same whatever the protocol version or data, and the encryption
        // type is passed to the builder as given.
        return builder.withHeaderVersion(protocolVersion)
                   .withCommand(bootloaderCommandId)
                   .withData(data)
                   .withAddress(0x08020000L)
                   .withEncryptionType(encryptionType)
                   .build();
    }

    @Override
    @Deprecated
    public List<Command> getCommandsFromBytes(final byte[] fwBytes) throws JctProtocolException {
        final List<Command> bootloaderCommands = new ArrayList<>();
        boolean endOfFirmware = false;
        int readPointer = 0;
        while (!endOfFirmware) {
            final Command bootloaderCommand = getNextBlockHeader(fwBytes, readPointer);
            if (bootloaderCommand == null) {
                endOfFirmware = true;
            } else {
                bootloaderCommands.add(bootloaderCommand);
                // each mass storage block is 512 bytes long
                readPointer += 512;
                // Only an exact match ends the loop here; with a length that is not a multiple of
                // 512 the pointer overshoots, and getNextBlockHeader then sees a negative
                // remainder and returns null.
                if (readPointer == fwBytes.length) {
                    endOfFirmware = true;
                }
            }
        }
        return bootloaderCommands;
    }

    @Override
    protected Command getNextBlockHeader(byte[] fwBytes, final int readPointer) throws JctProtocolException {
        // The remaining data could be empty, this indicates, we reached the last block
        if ((fwBytes.length - readPointer) < HEADER_MINIMUM_LENGTH_USB) {
            return null;
        }
        return CommandMassStorage.buildFirmwareUploadCommand(fwBytes, readPointer);
    }
}
