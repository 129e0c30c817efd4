package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.sun.jna.Memory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends commands to the device through a file on macOS using C stdio calls, turning off caching
 * and forcing a full sync so each request reaches the device rather than a local cache.
 */
public class MacCommandExecutor extends CommandExecutor {

  private static final int READ_TIMEOUT = 500; // ms

  @Override
  protected void writeRequestAndReadResponse(File file, byte[] requestbytes, byte[] responsebytes, boolean isReadCommand)
      throws JctProtocolException, JctResourceException {
    // Write commands return after the 10 ms pause without reading anything back.
    writeFile(file, requestbytes);
    try {
      // Don't poll at a very high rate
      TimeUnit.MILLISECONDS.sleep(10);
    } catch (InterruptedException e) {
      // Restore interruption state
      Thread.currentThread().interrupt();
      throw new JctProtocolException("Interrupted", e);
    }

    // for write commands, we don't need a response
    if (isReadCommand) {
      pollAnswer(file, responsebytes);
    }
  }

  /**
   * The polling runs on its own thread so the wait can be bounded. It rereads the file until
   * isAnswer accepts the buffer or READ_TIMEOUT (500 ms) expires. Any timeout, failure or
   * interrupt ends in a JctProtocolException; only an interrupt restores the interrupt flag.
   */
  private static void pollAnswer(File f, byte[] responseBytes) throws JctProtocolException {
    // we need timeouts to prevent infinity loop, even when the drives are accessible
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<Void> future = executor.submit(() -> {
      while (!Thread.currentThread().isInterrupted() && !isAnswer(responseBytes)) {
        readFile(f, responseBytes);
      }
      return null;
    });

    try {
      future.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restore interruption state
      Thread.currentThread().interrupt();
      throw new JctProtocolException("in pollAnswer", e);
    } catch (ExecutionException | TimeoutException e) {
      throw new JctProtocolException("in pollAnswer", e);
    } finally {
      // always shutdown the executor, so we don't deadlock
      executor.shutdownNow();
    }
  }

  private static void writeFile(final File file, final byte[] data) throws JctResourceException {
    IOLibrary clib = IOLibrary.INSTANCE;

    IOLibrary.FILE fp = open(file, "w+");
    try {
      disableCaching(fp);

      // write data (null terminated, so it is a valid C-String)
      clib.fputs(new String(data, StandardCharsets.US_ASCII), fp);
      // The sync must come before fclose so the request is on the device before the answer is
      // polled.
      forceSync(fp);
    } finally {
      clib.fclose(fp);
    }
  }

  /**
   * Always copies exactly 512 bytes, so dest must hold at least 512 or arraycopy throws.
   */
  private static void readFile(final File file, final byte[] dest) throws JctResourceException {
    IOLibrary clib = IOLibrary.INSTANCE;
    IOLibrary.FILE fp = open(file, "r");

    final int size = 512;
    Memory buffer = new Memory(size);

    clib.fread(buffer, size, 1, fp);
    final byte[] src = buffer.getByteArray(0, size);
    System.arraycopy(src, 0, dest, 0, size);
    clib.fclose(fp);
  }

  private static void forceSync(IOLibrary.FILE fp) throws JctResourceException {
    IOLibrary clib = IOLibrary.INSTANCE;

    // 51 = F_FULLFSYNC
    final int result = clib.fcntl(clib.fileno(fp), 51);
    if (result == -1) {
      throw new JctResourceException("Unable to set F_FULLFSYNC");
    }
  }

  private static IOLibrary.FILE open(File file, String mode) throws JctResourceException {
    IOLibrary clib = IOLibrary.INSTANCE;

    IOLibrary.FILE fp = clib.fopen(file.getAbsolutePath(), mode);
    if (fp == null) {
      throw new JctResourceException(String.format("Unable to open file \"%s\"" + "in mode \"%s\"", file.getAbsolutePath(), mode));
    }

    try {
      disableCaching(fp);
    } catch (JctResourceException e) {
      clib.fclose(fp);
      throw e;
    }

    return fp;
  }

  private static void disableCaching(IOLibrary.FILE fp) throws JctResourceException {
    IOLibrary clib = IOLibrary.INSTANCE;

    // disable local and global hardware caching (55 = F_GLOBAL_NOCACHE)
    final int result = clib.fcntl(clib.fileno(fp), 55, 1);
    if (result == -1) {
      throw new JctResourceException("Unable to set F_GLOBAL_NOCACHE");
    }
  }

}
