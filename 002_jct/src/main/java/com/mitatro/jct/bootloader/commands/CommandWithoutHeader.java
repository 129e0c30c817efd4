package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Arrays;

/**
 * This bootloader command does not contain any header information, the
 * bootloader command byte array is only the data block.<br/>
 * So a plain send of data only is possible.
 */
public class CommandWithoutHeader implements Command {

    /**
     * Kept private and copied on the way in and out, so later changes to the caller's array or the
     * returned array never alter the stored block.
     */
    private byte[] data;
    private static final String NOT_YET_IMPLEMENTED = "Not yet implemented";

    public CommandWithoutHeader(byte[] data) {
        // A null array fails here with a NullPointerException, before anything is stored.
        this.data = Arrays.copyOf(data, data.length);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#asArray()
     */
    @Override
    public byte[] asArray() throws JctProtocolException {
        // The whole block is the data. There are no header bytes to prepend.
        return Arrays.copyOf(data, data.length);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#getCommand()
     */
    @Override
    public int getCommand() {
        // The header accessors below all throw, so callers must use only asArray for this type.
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#getHeaderLength()
     */
    @Override
    public int getHeaderLength() {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#getHeaderVersion()
     */
    @Override
    public int getHeaderVersion() {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#getDataLength()
     */
    @Override
    public int getDataLength() {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     * @see com.mitatro.jct.bootloader.commands.Command#getData()
     */
    @Override
    public byte[] getData() {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }
}
