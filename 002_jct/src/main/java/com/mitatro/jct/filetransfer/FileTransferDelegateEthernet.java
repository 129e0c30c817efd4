/*
 * Transfers files to and from the controller over HTTP, using the client and communication lock
 * taken from an OdDelegateRest. A write reads the local file and splits it into pieces of at most
 * 512 bytes. Each piece goes out in an HTTP PUT whose form body carries the hex offset, the hex
 * length and Base64 data. A read fetches the whole file with one download call. Every HTTP call
 * runs inside a session from the communication lock, and writeFile is also serialized by a private
 * lock.
 */
package com.mitatro.jct.filetransfer;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.rest.CommunicationLock;
import com.mitatro.jct.rest.HttpClient;
import com.mitatro.jct.rest.OdDelegateRest;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.EnvironmentVariables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransferDelegateEthernet extends FileTransferDelegate {


    private final Log logger = LogFactory.getLog(getClass());
    private final Object lock = new Object();

    private static final int MAX_UPLOAD_SIZE = 512;
    /**
     * Read timeout taken from JCT_REST_READ_TIMEOUT, 3000 if unset; the constructor sets it on the
     * HTTP client obtained from the delegate.
     */
    private int readTimeout = EnvironmentVariables.getInt("JCT_REST_READ_TIMEOUT", 3000);

    private final HttpClient httpClient;
    private final CommunicationLock communicationLock;

    public FileTransferDelegateEthernet(OdDelegateRest odDelegate) {
        communicationLock = odDelegate.getCommunicationLock();
        httpClient = odDelegate.getHttpClient();
        httpClient.setReadTimeout(readTimeout);
    }

    @Override
    public void writeFile(File file, String targetName)
            throws JctProtocolException, JctResourceException {

        synchronized (lock) {
            logger.info("Writing file over ethernet");
            if (!file.exists()) {
                throw new JctResourceException("The file to write does not exits.");
            }
            try {
                downloadFile(targetName, Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // Only the IOException text survives in the message; no cause is attached.
                throw new JctResourceException("Error writing file via ethernet: " + e);
            }
        }
    }

    @Override
    public void readFile(String fileNameOnControler, File targetFile)
            throws JctProtocolException, IOException, JctResourceException {
        logger.info("Reading file over ethernet");
        try (CommunicationLock.Session session = communicationLock.get()) {
            // The name check runs after the session is acquired, so even an invalid name briefly
            // holds the communication lock.
            if (fileNameOnControler == null || fileNameOnControler.equals("")) {
                throw new JctProtocolException("Invalid Filename");
            }
            byte[] readFile = httpClient.performFileDownload(fileNameOnControler);
            try {
                FileUtils.writeByteArrayToFile(targetFile, readFile);
            } catch (IOException e) {
                // A failure writing the local target becomes JctResourceException that carries
                // only the IOException text.
                throw new JctResourceException("Error reading file: " + e);
            }


        }

    }

    public void downloadFile(String fileNameOnControler, byte[] data) throws JctProtocolException {

        log.info("Try to transfer file " + fileNameOnControler);

        try (CommunicationLock.Session session = communicationLock.get()) {
            int offset = 0;
            // Example: 1300 bytes go out as pieces at offsets 0, 512 and 1024, with lengths 512,
            // 512 and 276. Empty data sends nothing but still logs success.
            while (offset < data.length) {
                byte[] buffer;
                int numBytesToUpload;
                numBytesToUpload = Math.min(MAX_UPLOAD_SIZE, (data.length - offset));
                buffer = new byte[numBytesToUpload];
                System.arraycopy(data, offset, buffer, 0, buffer.length);
                downloadPiece(buffer, offset, fileNameOnControler);
                offset = offset + numBytesToUpload;
            }
            log.info("File Transfer successful");
        }
    }

    public void downloadPiece(byte[] data, int offset, String filename)
            throws JctProtocolException {
        String body = assembleBody(data, offset);
        log.debug("Download Piece: " + body + " Original: " + ArrayUtil.toString(data));
        // Takes its own session as well, so a call from downloadFile runs while the outer session
        // is still open.
        try (CommunicationLock.Session session = communicationLock.get()) {
            httpClient.performHttpPut(filename, "application/x-www-form-urlencoded", body);
        }
    }

    public void deleteFile(String fileNameOnController) throws JctProtocolException {
        try (
                CommunicationLock.Session session = communicationLock.get()) {
            httpClient.performHttpDelete(fileNameOnController);
        }
    }

    public String assembleBody(byte[] data, int offset) {
        StringBuilder bodyBuilder = new StringBuilder();
        // For the last piece of the example, offset 1024 and length 276 give
        // "offset:00000400,length:0114,data:;base64," followed by the encoded bytes. %04x fits
        // lengths up to 0xFFFF, well above the 512-byte pieces.
        bodyBuilder.append(String.format("offset:%08x", offset));
        bodyBuilder.append(String.format(",length:%04x", data.length));
        bodyBuilder
                .append(String.format(",data:;base64,%s", Base64.getEncoder().encodeToString(data)));
        String body = bodyBuilder.toString();
        return body;
    }

}
