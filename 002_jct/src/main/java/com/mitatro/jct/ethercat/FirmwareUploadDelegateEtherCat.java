package com.mitatro.jct.ethercat;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.firmware.FirmwareHelper;
import com.mitatro.jct.firmware.IFirmwareUploadDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides firmware upload functionality to a EtherCatAdapterInterface.
 * 
 *
 */
public class FirmwareUploadDelegateEtherCat implements IFirmwareUploadDelegate
{
  private final Log logger = LogFactory.getLog(getClass());
  
  /** Synchronizes all upload functions. */
  private final Object lock = new Object();
  
  private EtherCatAdapterInterface etherCatAdapter;
  private int uid;
  
  /**
   * Creates a new FirmwareUploadDelegate object.
   * 
   * @param etherCatAdapter - The EtherCatAdapterInterface that provides the communication to the firmware over EtherCAT
  * @param uid - The uid of the slave to which the firmware will be written
   */
  @SuppressWarnings("javadoc")
  public FirmwareUploadDelegateEtherCat(EtherCatAdapterInterface etherCatAdapter, OdDelegateEtherCat odDelegate, int uid)
  {
    this.etherCatAdapter = etherCatAdapter;
    this.uid = uid;
  }

  /**
   * Uploads the firmware located in a file over EtherCAT.
   * 
   * @param file - File that should be uploaded
   * 
   * @throws JctProtocolException
   * @throws JctResourceException
   *
   */
  @Override
  public void uploadFirmware(File file) throws JctProtocolException, JctResourceException
  {
    // The lock covers both reading the file and the transfer, so two uploads through this delegate
    // never overlap on the slave.
    synchronized (lock) {
      byte[] datBytes;
      try {
        datBytes = FileUtils.readFileToByteArray(file);
      } catch (IOException e) {
        // Any read failure, including a missing file, becomes a JctResourceException before
        // anything is sent.
        throw new JctResourceException("File error: " + e);
      }
      
      // The target name on the slave comes from the file content, not from the local file name.
      String xFilename = FirmwareHelper.getFilenameFromDataBytes(datBytes);
      
      logger.info("Transfer file " + file + " over Ethercat to " + xFilename);
      etherCatAdapter.writeFileOverEtherCat(uid, file, xFilename);
      logger.info("Transfer successfull");
    }
  }

  /**
   * Uploads the new firmware given in a byte array over EtherCAT.
   * 
   * @param data - Byte array containing firmware data
   * 
   * @throws JctProtocolException
   * @throws JctResourceException
   *
   */
  @Override
  public void uploadFirmware(byte[] data) throws JctProtocolException, JctResourceException
  {
    synchronized (lock) {
      File tmp;
      try {
        logger.debug("Create temporary file");
        // The prefix "tmp" meets the three-character minimum that File.createTempFile requires for
        // prefixes.
        tmp = File.createTempFile("tmp", ".fw");
      } catch (IOException e) {
        throw new JctResourceException("Not able to create temp file for uploading firmware/bootloader.", e);
      }


      try {
        logger.debug("Write bytes to temporary file: " + tmp);
        Files.write(tmp.toPath(), data);
      } catch (IOException e) {
        throw new JctResourceException(
            "Not able to write the data of firmware/bootloader to the file " + tmp.getAbsolutePath(), e);
      }

      // This call takes the same lock again. Java monitors are reentrant, so the thread already
      // holding it does not block here.
      try {
        uploadFirmware(tmp);
      } catch (Exception e) {
        tmp.delete();
        throw e;
      }

      try {
        logger.debug("Delete temporary file:  " + tmp);
        // After uploadFirmware(File) returns normally the file is deleted here. A failed delete is
        // thrown, not logged.
        Files.deleteIfExists(tmp.toPath());
      } catch (IOException e) {
        throw new JctResourceException("Failed to delete local temporary firmware/bootloader file: " + e);
      }
    }
  }
}
