/*
 * Implements the Windows side of CommandExecutor with kernel32 calls through JNA.
 * writeRequestAndReadResponse first removes FIRMWARE.BIN from the device root. It then opens the
 * command file with write-through and no buffering, writes and flushes the request, and for read
 * commands rewinds the file and reads the reply into the caller's buffer. The handle is closed in
 * every case. Win32 failures are turned into JctResourceException carrying the last error code and
 * its system text.
 */
package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WinCommandExecutor extends CommandExecutor {

  private static final Log log = LogFactory.getLog(WinCommandExecutor.class);

  private File root; // e.g. D: on Windows

  public WinCommandExecutor(File path) {
    root = path;
  }

  /**
   * Adds a SetFilePointer declaration and its FILE_BEGIN constant (0), which readBytes uses to
   * rewind the handle.
   */
  private interface Kernel32Ext extends Kernel32 {
    int FILE_BEGIN = 0;

    WinDef.DWORD SetFilePointer(WinNT.HANDLE file, long distance, WinDef.LONGByReference distanceHigh, int moveMethod);
  }

  /**
   * UNICODE_OPTIONS binds the calls to their wide-character variants, so Java path strings are
   * passed unchanged.
   */
  private static final Kernel32Ext kernel32Lib = Native.load("kernel32", Kernel32Ext.class, W32APIOptions.UNICODE_OPTIONS);

  /**
   * If root is missing, this waits 10 s once and then tries to open the file anyway, without
   * checking again.
   */
  private static WinNT.HANDLE createFile(File f, File root) throws JctResourceException, JctProtocolException {
    if (!root.exists()) {
      try {
        TimeUnit.MILLISECONDS.sleep(10000);
      } catch (InterruptedException e) {
        // Restore interruption state
        Thread.currentThread().interrupt();
        throw new JctProtocolException("Interrupted", e);
      }
    }

    // Share mode 0 opens the file exclusively, and OPEN_ALWAYS creates it when absent.
    // Write-through with no buffering keeps the request from sitting in the OS cache.
    WinNT.HANDLE handle = kernel32Lib.CreateFile(f.getAbsolutePath(), WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_ALWAYS,
        WinNT.FILE_ATTRIBUTE_NORMAL | WinNT.FILE_FLAG_WRITE_THROUGH | WinNT.FILE_FLAG_NO_BUFFERING, null);

    if (handle == WinBase.INVALID_HANDLE_VALUE) {
      throwErrorMessage("unable to create/write file: " + f.getAbsolutePath());
    }
    return handle;
  }

  private static void writeBytes(byte[] requestBytes, WinNT.HANDLE handle) throws JctResourceException {
    IntByReference bytesWritten = new IntByReference();
    if (!kernel32Lib.WriteFile(handle, requestBytes, requestBytes.length, bytesWritten, null)) {
      throwErrorMessage("Error writing file, error code");
    }

    if (!kernel32Lib.FlushFileBuffers(handle)) {
      throwErrorMessage("Error flushing file, error code");
    }
  }

  private static void readBytes(byte[] responseBytes, WinNT.HANDLE handle) throws JctResourceException {
    // After the write the pointer sits at the end of the file. With FILE_BEGIN and distance 0,
    // success returns position 0, so any other value is treated as a failure.
    if (kernel32Lib.SetFilePointer(handle, 0, null, Kernel32Ext.FILE_BEGIN).longValue() != 0) {
      throwErrorMessage("Error setting file pointer, error code");
    }

    IntByReference bytesRead = new IntByReference();
    if (!kernel32Lib.ReadFile(handle, responseBytes, responseBytes.length, bytesRead, null)) {
      throwErrorMessage("Error reading file, error code");
    }
    // The buffer must be filled completely; for example, 100 bytes read into a 512-byte buffer
    // throws.
    if (bytesRead.getValue() != responseBytes.length) {
      throw new JctResourceException("Short read: " + bytesRead.getValue() + " of " + responseBytes.length + " bytes");
    }
  }

  @Override
  protected void writeRequestAndReadResponse(File file, byte[] requestbytes, byte[] responsebytes, boolean isReadCommand)
      throws JctProtocolException, JctResourceException {

    // Remove a FIRMWARE.BIN file from the device before writing the request
    try {
      // Resolves the name against root, so a root of "D:\dev" gives "D:\dev\FIRMWARE.BIN".
      File firmware = new File(root, "FIRMWARE.BIN");
      // Clearing read-only first lets the delete succeed. If that fails it is only logged, and the
      // delete is still attempted.
      if (firmware.exists() && !firmware.setWritable(true)) {
        log.info("Could not set file writable: " + firmware);
      }
      Files.deleteIfExists(firmware.toPath());
    } catch (IOException e1) {
      throw new JctResourceException("Delete FIRMWARE.BIN failed", e1);
    }

    // Create handle to file
    WinNT.HANDLE handle = createFile(file, root);
    try {
      // Actually write the bytes to the file
      writeBytes(requestbytes, handle);

      if (isReadCommand) {
        // Read App Response
        readBytes(responsebytes, handle);
      }
    } finally {
      kernel32Lib.CloseHandle(handle);
    }
  }

  /**
   * Never returns normally. GetLastError is read first, so this must run straight after the
   * failing call, before any other kernel32 call.
   */
  private static void throwErrorMessage(String message) throws JctResourceException {
    int lastError = kernel32Lib.GetLastError();
    String messageFromLastErrorCode = Kernel32Util.formatMessageFromLastErrorCode(lastError);
    throw new JctResourceException(message + " " + lastError + " - " + messageFromLastErrorCode); // Includes errorcode in the
                                                                                                  // exception message
  }

}
