/*
 * Moves files to and from the controller through a DomainDelegate, always in the
 * FIRMWARE_VIA_FIRMWARE domain. A write loads the whole local file into memory and passes it on
 * with the target name. A read fetches the named file as one byte array and stores it locally.
 * Only writes go through the private lock.
 */
package com.mitatro.jct.filetransfer;

import com.mitatro.jct.domain.DomainDelegate;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * The class which actually transfers the data via domain
 */
public class FileTransferDelegateDomain extends FileTransferDelegate {

    private final Log logger = LogFactory.getLog(getClass());
    private final Object lock = new Object();
    private DomainDelegate domainDelegate;

    public FileTransferDelegateDomain(DomainDelegate domainDelegate) {
        this.domainDelegate = domainDelegate;
    }

    @Override
    public void writeFile(File file, String targetName)
            throws JctProtocolException, JctResourceException {

        synchronized (lock) {
            logger.info("Writing file over Domain");
            if (!file.exists()) {
                throw new JctResourceException("The file you try to write does not exits.");
            }
            try {
                // The entire file is read into a byte array first, so its size is bounded by
                // available memory.
                domainDelegate.writeFileToDomain(Files.readAllBytes(file.toPath()),
                        DomainDelegate.Domain.FIRMWARE_VIA_FIRMWARE, Optional.of(targetName));
            } catch (IOException e) {
                // Only the text of the IOException is kept in the message; it is not attached as
                // the cause.
                throw new JctResourceException("Error writing file via Domain: " + e);
            }
        }
    }

    @Override
    public void readFile(String sourceFile, File targetFile)
            throws JctProtocolException, IOException, JctResourceException {
        logger.info("Read file over Domain");
        // Null or empty names are rejected before the domain is touched.
        if (sourceFile == null || sourceFile.equals("")) {
            throw new JctProtocolException("Invalid Filename");
        }
        byte[] result = null;
        result = domainDelegate.readFileFromDomain(DomainDelegate.Domain.FIRMWARE_VIA_FIRMWARE, sourceFile);
        // Commons IO creates missing parent directories of targetFile and overwrites an existing
        // file.
        FileUtils.writeByteArrayToFile(targetFile, result);
    }
}
