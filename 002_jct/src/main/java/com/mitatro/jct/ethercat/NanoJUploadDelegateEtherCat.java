package com.mitatro.jct.ethercat;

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
 * Provides NanoJ program upload functionality to a EtherCatAdapterInterface.
 * 
 *
 */
public class NanoJUploadDelegateEtherCat extends NanoJUploadDelegate
{
  private final Log logger = LogFactory.getLog(getClass());

  private FirmwareRestartDelegate firmwareRestartDelegate;
  /**
   * This is the domain control entry. Writing DOMAIN_CONTROL_VALUE_ERASE_FLASH to it is used by
   * deleteCurrentProgram.
   */
  private static final OdAddress OD_DOMAIN_CONTROL = new OdAddress(8017, 2);
  
  /** Synchronizes NanoJ upload functions. */
  private final Object lock = new Object();
  
  /**
   * Every NanoJ program is stored on the slave under this fixed name, whatever the local file is
   * called.
   */
  private static final String DEFAULT_NANOJ_FILE_NAME = "VMMCODE.usr";
  private static final long DOMAIN_CONTROL_VALUE_ERASE_FLASH = 0x10;
  
  private EtherCatAdapterInterface etherCatAdapter;
  private int uid;
  
  /**
   * @param etherCatAdapter - The EtherCatAdapterInterface that provides the communication to the firmware over EtherCAT
  * @param uid - The uid of the slave to which the program will be written
   */
  @SuppressWarnings("javadoc")
  public NanoJUploadDelegateEtherCat(EtherCatAdapterInterface etherCatAdapter, OdDelegateEtherCat odDelegate, int uid)
  {
    this.etherCatAdapter = etherCatAdapter;
    // The restart delegate is created once from the OD delegate and reused for every
    // deleteCurrentProgram call.
    this.firmwareRestartDelegate = (new FirmwareRestartDelegateFactory()).create(odDelegate);
    this.uid = uid;
  }

  /**
   * Uploads a new NanoJ program located in a file to the flash memory of the
   * device.
   * 
   * @param file Path to a NanoJ program of type VMMCODE (*.usr)
   * 
   * @throws JctResourceException if file cannot be read.
   * @throws JctProtocolException if an error occurs while executing the upload.
   *
   */
  @Override
  public void uploadProgram( File file ) throws JctProtocolException, JctResourceException
  {
    synchronized (lock) {
      // The local file name is ignored; the slave always receives DEFAULT_NANOJ_FILE_NAME.
      etherCatAdapter.writeFileOverEtherCat(uid, file, DEFAULT_NANOJ_FILE_NAME);
    }
  }

  /**
   * Uploads a new NanoJ program given in a byte array to the flash memory of the
   * device.
   * 
   * @param program NanoJ program bytes
   * 
   * @throws JctResourceException if the temporary file cannot be created or written.
   * @throws JctProtocolException if an error occurs while executing the upload.
   *
   */
  @Override
  public void uploadProgram( byte[] program ) throws JctProtocolException, JctResourceException
  {
    synchronized (lock) {
      File tmp;

      try {
        // The prefix is at least three characters long, as File.createTempFile requires.
        tmp = File.createTempFile("vmmcode", ".usr");
      } catch (IOException e) {
        throw new JctResourceException("Not able to create temp file for uploading NanoJ.", e);
      }

      try {
        Files.write(tmp.toPath(), program);
      } catch (IOException e) {
        throw new JctResourceException("Not able to write the data of NanoJ to the file " + tmp.getAbsolutePath(), e);
      }

      // Reentrant lock: the nested uploadProgram(File) runs on the monitor this thread already
      // holds.
      try {
        uploadProgram(tmp);
      } finally {
        // Unlike the firmware delegate, a failed delete is only logged. The upload still counts as
        // successful.
        if (tmp.exists() && !tmp.delete()) {
          logger.error("Failed to delete local temporary NanoJ file: " + tmp.getAbsolutePath());
        }
      }

    }
  }

  /**
   * Deletes the current program located in the flash memory of the device and
   * restarts the firmware automatically.
   * 
   * @throws JctResourceException if a resource error occurs.
   * @throws JctProtocolException if an error occurs.
   *
   */
  @Override
  public void deleteCurrentProgram() throws JctResourceException, JctProtocolException
  {
    synchronized (lock) {
      // The write width is given as 1 byte, not looked up from the dictionary. It must come before
      // the restart so the erase request is sent first.
      etherCatAdapter.writeRawNumber(this.uid, OD_DOMAIN_CONTROL, 1, DOMAIN_CONTROL_VALUE_ERASE_FLASH);
      firmwareRestartDelegate.restartFirmware();
    }
  }

}
