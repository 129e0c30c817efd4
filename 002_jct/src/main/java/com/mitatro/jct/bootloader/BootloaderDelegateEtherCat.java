/*
 * Drives a bootloader over EtherCAT by exchanging files with one slave: each command is written to
 * the file in.cmd and its answer is read back from out.cmd. The lock field serializes these
 * exchanges and the EEPROM access, so one request/answer pair cannot interleave with another.
 * performMagicTransaction switches the slave to boot mode and dispose switches it to init mode,
 * while firmware is uploaded as a single file named firmware.fw.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.enums.EepromBlock;
import com.mitatro.jct.bootloader.functions.BootloaderFunctions;
import com.mitatro.jct.ethercat.EtherCatAdapterInterface;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;
import com.mitatro.jct.utils.ArrayUtil;

import java.io.File;
import java.util.Arrays;

public class BootloaderDelegateEtherCat extends BootloaderDelegate {
  /**
   * Size in bytes; writeEeprom checks addresses against half of it, 8192, so addresses count
   * two-byte units.
   */
  private static final int MAX_EEPROM_SIZE = 16 * 1024;
  private static final byte EMPTY_BYTE = (byte) 0xFF;
  private static final String TARGET_TRANSMIT_FILE = "in.cmd";
  private static final String TARGET_RECEIVE_FILE = "out.cmd";

  private EtherCatAdapterInterface etherCatAdapter;
  private int slaveId;

  private final Object lock = new Object();

  public BootloaderDelegateEtherCat(int slaveId, BootloaderFunctions functions, EtherCatAdapterInterface etherCatAdapter) {
    super(functions);
    this.etherCatAdapter = etherCatAdapter;
    this.slaveId = slaveId;
  }


  @Override
  public void dispose() {
    etherCatAdapter.putDeviceInInitMode(this.slaveId);
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException, JctResourceException {
    rebootBootloaderWithNormalCommand(512, waitForAnswer);
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    byte[] rxData;
    // The write and the read share one lock, so another thread's command cannot replace in.cmd
    // before this answer is read.
    synchronized (this.lock) {
      byte[] txData = bootloaderCommand.asArray();
      log.debug("TX: " + ArrayUtil.toString(txData, " "));
      this.etherCatAdapter.writeFileContentOverEtherCat(this.slaveId, txData, TARGET_TRANSMIT_FILE);

      rxData = this.etherCatAdapter.readFileContentOverEtherCat(this.slaveId, TARGET_RECEIVE_FILE);
      log.debug("RX: " + ArrayUtil.toString(rxData, " "));
      // An empty out.cmd is treated as a protocol failure instead of being returned; the lock is
      // released as the exception leaves the block.
      if (rxData.length == 0) {
        throw new JctProtocolException("The answer of the bootloader command [" + ArrayUtil.toString(txData) + "] was empty.");
      }
    }
    return rxData;
  }

  @Override
  public void startFirmware() throws JctProtocolException, JctResourceException {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    // The answer is discarded, but the empty-answer check still applies.
    sendAndExpectAnswer(bootloaderCommand);
  }

  @Override
  public void performMagicTransaction() throws JctProtocolException, JctResourceException {
    log.debug("switching device to BOOTSTRAP");
    this.etherCatAdapter.putDeviceInBootMode(this.slaveId);
  }

  @Override
  public void flashFirmware(File firmwareFile, ProgressListener progressListener) throws JctProtocolException, JctResourceException {
    progressListener.accept(new ProgressState(0L, 100L, "start upload firmware.fw"));
    this.etherCatAdapter.writeFileOverEtherCat(this.slaveId, firmwareFile, "firmware.fw");
    progressListener.accept(new ProgressState(100L, 100L, "finished"));
  }

  @Override
  public void flashFirmware(byte[] firmwareFileData, ProgressListener progressListener) throws JctProtocolException, JctResourceException {
    progressListener.accept(new ProgressState(0L, 100L, "start upload firmware.fw"));
    this.etherCatAdapter.writeFileContentOverEtherCat(this.slaveId, firmwareFileData, "firmware.fw");
    progressListener.accept(new ProgressState(100L, 100L, "finished"));
  }

  public void writeEeprom(int eepromAddress, byte[] data) throws JctResourceException, JctProtocolException {
    // Padding runs before the size check, so 16383 bytes become 16384 and pass, while 16385 become
    // 16386 and fail; null stays null and falls through to the size error below.
    data = padGenericBinaryData(data);
    if (data != null && data.length <= MAX_EEPROM_SIZE) {
      // Address and length are compared in two-byte units: address 8190 with 6 bytes needs 8190 +
      // 3 = 8193 > 8192 and is rejected, while 4 bytes end exactly at 8192 and are accepted.
      if (eepromAddress < 0 || eepromAddress >= MAX_EEPROM_SIZE / 2 || eepromAddress + data.length / 2 > MAX_EEPROM_SIZE / 2) {
        throw new JctProtocolException("The eeprom address needs to be between 0 and 8192 and the data must fit into the space given by the address and the max size"
            + " of the eeprom of 16kbyte.");
      }
      synchronized (this.lock) {
        // A false return from the adapter becomes a resource error that lists the padded data.
        if (!this.etherCatAdapter.writeEeprom(this.slaveId, eepromAddress, data)) {
          throw new JctResourceException("The Eeprom on the device " + this.slaveId + " could not be written. Data: " + ArrayUtil.toString(data));
        }
      }
    } else {
      throw new JctProtocolException("The max data size for writing the Eeprom is 16 kbyte.");
    }
  }

  private byte[] padGenericBinaryData(byte[] data) {
    if (data == null) {
      return data;
    }

    // Rounds the length up to an even number: 3 bytes give ceil(1.5) * 2 = 4, and the added byte
    // keeps EMPTY_BYTE.
    byte[] paddedData = new byte[(int) (Math.ceil(data.length / 2f) * 2)];
    Arrays.fill(paddedData, EMPTY_BYTE);
    System.arraycopy(data, 0, paddedData, 0, data.length);

    return paddedData;
  }

  public byte[] readEeprom(EepromBlock block) throws JctResourceException, JctProtocolException {
    byte[] dataRead = null;

    synchronized (this.lock) {
      // The counts 250, 1000 and 4000 go to the adapter unchanged, each starting at address 0; any
      // other block value leaves the result null.
      switch (block) {
        case KBYTE_1:
          dataRead = this.etherCatAdapter.readEeprom(this.slaveId, 0, 250);
          break;
        case KBYTE_4:
          dataRead = this.etherCatAdapter.readEeprom(this.slaveId, 0, 1000);
          break;
        case KBYTE_16:
          dataRead = this.etherCatAdapter.readEeprom(this.slaveId, 0, 4000);
          break;
        default:
          break;
      }
    }

    return dataRead;
  }

}
