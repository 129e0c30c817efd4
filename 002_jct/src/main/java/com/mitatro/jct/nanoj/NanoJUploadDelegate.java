/*
 * Base for uploading a NanoJ program to a drive. The File overload reads the whole file into
 * memory and passes the bytes to the byte-array upload, which subclasses implement along with
 * deleteCurrentProgram.
 */
package com.mitatro.jct.nanoj;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NanoJUploadDelegate {
    protected final Log log = LogFactory.getLog(this.getClass());

    public void uploadProgram(File file) throws JctProtocolException, IOException, JctResourceException {
        byte[] data = Files.readAllBytes(file.toPath());
        uploadProgram(data);
    }

    public abstract void uploadProgram(byte[] data) throws JctProtocolException, JctResourceException;

    public abstract void deleteCurrentProgram() throws JctResourceException, JctProtocolException;
}
