package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.nanoj.NanoJUploadDelegate;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads and deletes NanoJ programs by writing or removing VMMCODE.USR in the device root.
 */
public class NanoJUploadDelegateMassStorage extends NanoJUploadDelegate {

  private static final String NANOJ_FILENAME = "VMMCODE.USR";

  private File root; // e.g. D:\\ on Windows, and on MacOS the root is "/Volumes}/NANOJSTICK"

  private final Object lock = new Object();

  public static final long DELAY_AFTER_COPY = 2500;

  public static final long DELAY_AFTER_DELETE = 1000;

  public NanoJUploadDelegateMassStorage(File root) {
    this.root = root;
  }

  @Override
  public void uploadProgram(byte[] data) throws JctResourceException, JctProtocolException {
    // Uploads from the same instance are serialized. deleteCurrentProgram does not take this lock.
    synchronized (lock) {
      // The OD interface file has to be gone before the program file is written, because its
      // presence disables NanoJ support.
      enableNanoJSupportOverMassStorage();

      File target = getNanoJFile();
      try {
        writeAsStream(target, data);
      } catch (IOException e) {
        throw new JctResourceException("Error in uploadFile", e);
      }

      // Give time to the firmware to copy and start the NanoJ program
      TimeUtils.sleep(DELAY_AFTER_COPY, "Giving time to the firmware to copy and start the NanoJ program");

    }
  }

  @Override
  public void deleteCurrentProgram() throws JctResourceException, JctProtocolException {
    enableNanoJSupportOverMassStorage();

    File file = getNanoJFile();
    try {
      Files.deleteIfExists(file.toPath());
      log.debug("Deleted successfully: " + file.getAbsolutePath());

      // Give time to the firmware to delete the current NanoJ program
      TimeUtils.sleep(DELAY_AFTER_DELETE, "Giving time to the firmware to delete the current NanoJ program");
    } catch (IOException e) {
      throw new JctResourceException("Failed to delete file: " + file.getAbsolutePath(), e);
    }
  }

  /**
   * The NanoJ support is disabled, if the OD interface file exists. Delete this file, then the NanoJ support gets enabled.
   * 
   * @throws JctResourceException
   */
  private void enableNanoJSupportOverMassStorage() throws JctResourceException {
    OdDelegateMassStorage.deleteOdInterfaceFile(root);
  }

  private File getNanoJFile() {
    return new File(root, NANOJ_FILENAME);
  }

  /**
   * Writes the data to the specified file
   *
   * @param target the path to write
   * @param data the data to write
   * @throws IOException
   */
  private static void writeAsStream(File target, byte[] data) throws IOException {
    // The stream truncates an existing file, so the new program replaces the old one instead of
    // being appended.
    try (FileOutputStream out = new FileOutputStream(target);) {
      out.write(data);
      out.flush();
    }
  }

}
