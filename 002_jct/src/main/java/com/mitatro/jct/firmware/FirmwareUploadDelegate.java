/*
 * Sends raw firmware or bootloader bytes to the device's firmware domain through a DomainDelegate
 * built from the given OdDelegate and progress listener. The File overload checks that the file
 * exists and is at most 1 MiB, reads it whole, then hands the bytes to the array overload. The
 * array overload rejects null or empty data and writes under a lock.
 */
package com.mitatro.jct.firmware;

import com.mitatro.jct.domain.DomainDelegate;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.progress.ProgressListener;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class uploads the raw binary firmware/bootloader data to the firmware domain of the device.
 */
public class FirmwareUploadDelegate implements IFirmwareUploadDelegate {

    /**
     * 1,048,576 bytes; a file of exactly this size is accepted, and one byte more is rejected.
     */
    private final static int FILE_SIZE_LIMIT_1MB = 1024 * 1024;

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Private lock, so uploads on the same instance run one after another; the file checks and
     * reads happen outside it.
     */
    private final Object lock = new Object();

    protected DomainDelegate odDomainDelegate;

    public FirmwareUploadDelegate(OdDelegate odDelegate, ProgressListener progressListener) {
        // The progress listener goes to the DomainDelegate; this class never calls it directly.
        odDomainDelegate = new DomainDelegate(odDelegate, progressListener);
    }

    @Override
    public void uploadFirmware(File firmwareFile) throws JctProtocolException, JctResourceException {
        if(!firmwareFile.exists()) {
            throw new JctResourceException("The firmware/bootloader file does not exist.");
        }

        if(FileUtils.sizeOf(firmwareFile) > FILE_SIZE_LIMIT_1MB) {
            throw new JctResourceException("Filesize exceed 1MB");
        }

        try {
            // IOException is rethrown with the absolute path, so the error shows which file failed
            // even when a relative path was given.
            uploadFirmware(FileUtils.readFileToByteArray(firmwareFile));
        } catch(IOException e) {
            throw new JctResourceException("Unable to read firmware/bootloader file: " + firmwareFile.getAbsolutePath(), e);
        }
    }

    @Override
    public void uploadFirmware(byte[] data) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            // A zero-length file passes the size check above and is rejected here.
            if(data == null || data.length == 0) {
                throw new JctResourceException("The firmware/bootloader file data is empty.");
            }
            log.info("Sending firmware/bootloader...");

            odDomainDelegate.writeFileToDomain(data, DomainDelegate.Domain.FIRMWARE_VIA_FIRMWARE);

            // Logged only after writeFileToDomain returns; any exception from the write skips this
            // line and reaches the caller.
            log.info("Sending Firmware/Bootloader file was successfully");
        }
    }
}
