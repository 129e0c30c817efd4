package com.mitatro.jct.firmware;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;

/**
 * The same upload from either a file on disk or raw bytes already in memory.
 */
public interface IFirmwareUploadDelegate {

    /**
     * The {@link File} parameter contains the file to upload.
     */
    public void uploadFirmware(File firmwareFile) throws JctProtocolException, JctResourceException;

    /**
     * The byte array parameter contains the raw data to upload.
     */
    public void uploadFirmware(byte[] data) throws JctProtocolException, JctResourceException;
}
