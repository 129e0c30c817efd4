package com.mitatro.jct.filetransfer;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transport-neutral file transfer to and from a controller. Protocol, I/O and resource errors are
 * separate checked types, so callers handle each one, and subclasses may narrow the throws clause.
 */
public abstract class FileTransferDelegate {
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Write file to controller.
     *
     * @param file           Reference to file, which should be transferred to the Drive
     * @param controllerFile Filename on target side.
     * @throws JctResourceException Error during file selection or reading
     */
    public abstract void writeFile(File file, String controllerFile)
            throws JctProtocolException, IOException, JctResourceException;

    /**
     * Read file from Drive.
     *
     * @param controllerFile Filename to source file on drive.
     * @param file           Target file
     * @throws JctResourceException Error during file selection or reading
     */
    public abstract void readFile(String controllerFile, File file)
            throws JctProtocolException, IOException, JctResourceException;

}
