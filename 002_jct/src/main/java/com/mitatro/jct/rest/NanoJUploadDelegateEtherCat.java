/*
 * Uploads and erases the NanoJ program of one EtherCAT device, selected by uid, through the
 * EtherCAT adapter. A program file is sent under a fixed device-side name. A byte array is first
 * written to a local temporary file and then sent the same way. Erasing writes an erase value to
 * the domain control OD entry and then restarts the firmware. A per-instance lock keeps these
 * operations from overlapping.
 */
package com.mitatro.jct.rest;

import com.mitatro.jct.ethercat.EtherCatAdapterInterface;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.nanoj.NanoJUploadDelegate;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.restart.FirmwareRestartDelegate;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Implementation of a NanoJ handler that supports uploading and deleting the program.
 *
 */
public class NanoJUploadDelegateEtherCat extends NanoJUploadDelegate {

  private final Log logger = LogFactory.getLog(getClass());

  /** OD entry used to control the NanoJ flash */
  private static final OdAddress OD_DOMAIN_CONTROL = new OdAddress(0x1F51, 2);
  /**
   * Java monitors are reentrant, so uploadProgram(byte[]) can call uploadProgram(File) while it
   * already holds this lock.
   */
  private final Object lock = new Object();
  /**
   * Every upload is stored on the device under this name, whatever the local file is called.
   */
  private static final String DEFAULT_NANOJ_FILE_NAME = "VMMCODE.usr";

  /**
   * The erase value is written as a one-byte number to OD_DOMAIN_CONTROL.
   */
  private static final long DOMAIN_CONTROL_VALUE_ERASE_FLASH = 16;
  private EtherCatAdapterInterface etherCatAdapter;
  private FirmwareRestartDelegate firmwareRestartDelegate;
  private int uid;

  /**
   * Instantiates a new NanoJ upload delegate.
   *
   * @param etherCatAdapter
   *          the EtherCAT adapter
   * @param odDelegate
   *          the od delegate
   * @param uid
   *          the uid of the device
   */

  public NanoJUploadDelegateEtherCat(EtherCatAdapterInterface etherCatAdapter, OdDelegateEtherCat odDelegate, int uid ) {
    this.etherCatAdapter = etherCatAdapter;
    // The restart delegate is created once here and reused by every deleteCurrentProgram call.
    firmwareRestartDelegate = new FirmwareRestartDelegateFactory().create(odDelegate);
    this.uid = uid;
  }

  @Override
  public void uploadProgram(final File file) throws JctProtocolException, JctResourceException {
    synchronized (lock) {
      etherCatAdapter.writeFileOverEtherCat(uid, file, DEFAULT_NANOJ_FILE_NAME);
    }
  }

  @Override
  public void uploadProgram(final byte[] data) throws JctProtocolException, JctResourceException {
    synchronized (lock) {
      final File tmpFile;
      try {
        // The prefix and suffix only affect the local temporary file name, not the name on the
        // device.
        tmpFile = File.createTempFile("vmmcode", ".usr");
      } catch (final IOException e) {
        throw new JctResourceException("Not able to create temp file for uploading NanoJ.", e);
      }

      // The outer try makes sure the temporary file is removed whether the write or the upload
      // fails.
      try {
        try {
          Files.write(tmpFile.toPath(), data);
        } catch (final IOException e) {
          throw new JctResourceException(
              "Not able to write the data of NanoJ to the file " + tmpFile.getAbsolutePath(), e);
        }
        uploadProgram(tmpFile);
      } finally {
        if (tmpFile.exists()) {
          // A failed delete is only logged, so it does not replace an exception thrown by the
          // upload.
          if (!tmpFile.delete()) {
            logger.error("Failed to delete local temporary NanoJ file: " + tmpFile.getAbsolutePath());
          }
        }
      }
    }

  }

  @Override
  public void deleteCurrentProgram() throws JctResourceException, JctProtocolException {
    synchronized (lock) {
      // The erase command is a single byte written to sub-index 2 of 0x1F51.
      this.etherCatAdapter.writeRawNumber(uid, OD_DOMAIN_CONTROL, 1, DOMAIN_CONTROL_VALUE_ERASE_FLASH);
      // The firmware is restarted while the lock is still held, so no upload can start between the
      // erase and the restart.
      firmwareRestartDelegate.restartFirmware();
    }
  }
}
