/*
 * Forwards file reads and writes to an EtherCAT adapter, passing the stored uid with every call.
 * writeFile checks that the local file exists and runs under a private lock, so writes on one
 * instance do not overlap. readFile is passed straight through with no checks or locking.
 */
package com.mitatro.jct.filetransfer;

import com.mitatro.jct.ethercat.EtherCatAdapterInterface;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class which actually transfers the data via EtherCAT.
 */
public class FileTransferDelegateEtherCat extends FileTransferDelegate {


    private final Log logger = LogFactory.getLog(getClass());
    private final Object lock = new Object();
    private EtherCatAdapterInterface etherCatAdapter;
    private int uid;

    public FileTransferDelegateEtherCat(EtherCatAdapterInterface etherCatAdapter, OdDelegateEtherCat odDelegate, int uid) {
        this.etherCatAdapter = etherCatAdapter;
        this.uid = uid;
    }

    @Override
    public void writeFile(File file, String targetName)
            throws JctProtocolException, JctResourceException {

        synchronized (lock) {
            logger.info("Writing file over EtherCAT");
            if (!file.exists()) {
                throw new JctResourceException("The file you try to write does not exits.");
            }
            // The adapter receives the File itself rather than its bytes, so the local file is
            // read there.
            etherCatAdapter.writeFileOverEtherCat(uid, file, targetName);
        }
    }

    @Override
    public void readFile(String sourceFile, File targetFile)
            throws JctProtocolException, IOException, JctResourceException {
        logger.info("Reading file over EtherCAT");

        // Null or empty source names reach the adapter unchanged.
        etherCatAdapter.readFileOverEtherCat(uid, sourceFile, targetFile);

    }

}
