/*
 * Runs bootloader commands through an object dictionary. A serialized command goes into the data
 * domain entry, the value 5 goes into the control entry, and the control entry is then polled
 * until it reads 0, after which the reply is read back from the data domain. The constructor
 * installs a data type provider that types only index 0x1F51, subindices 1 to 3, as U8; lookups
 * for any other address throw JctInvalidAddressException.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctions;
import com.mitatro.jct.exceptions.JctInvalidAddressException;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.DataTypeProvider;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.utils.TimeUtils;

/**
 * Implementation for a Bootloader which is accessed through an object dictionary delegate
 * Allows to reboot the board, start the firmware, read the bootloader version and release tag, and write a chunk of data
 */
public class BootloaderDelegateOd extends BootloaderDelegate {

  private static final int POLLING_SLEEP = 1000;
  public static final int POLLING_MULTIPLICATOR = 8;
  /**
   * 8 × 1000 = 8000 ms total polling budget, checked once per second.
   */
  private static final int POLLING_TIMEOUT = POLLING_MULTIPLICATOR * POLLING_SLEEP;
  protected OdDelegate odDelegate;

  public BootloaderDelegateOd(BootloaderFunctions functions, OdDelegate odDelegate) {
    super(functions);
    this.odDelegate = odDelegate;
    odDelegate.setDataTypeProvider(createBootloaderDataTypeProvider());
  }

  private long pollFirmwareFlashStatus() throws JctProtocolException, JctResourceException {
    try {
      // On timeout the method returns 5 instead of throwing, so sendAndExpectAnswer reports a
      // protocol error. After success the status is read once more, and that second value is
      // returned.
      TimeUtils.waitUntil(() -> readStatus() == 0L, POLLING_SLEEP, POLLING_TIMEOUT, "pollFirmwareFlashStatus");
    } catch (JctTimeoutException e) {
      log.info("Timeout while reading the flash status", e);
      return 5L;
    }
    return readStatus();
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException, JctResourceException {
    rebootBootloaderWithNormalCommand(512, waitForAnswer);
  }

  @Override
  @SuppressWarnings("squid:S1166") //sonarLint: Exception handlers should preserve the original exceptions
  public void startFirmware() throws JctProtocolException, JctResourceException {
    assertCommandMode();
    log.debug("sending CONTINUE command...");
    Command bootloaderCommand = functions.createCommand(EncryptionType.NONE, CommandType.CONTINUE.getId(),
      512, new byte[]{});
    // Not done through send, so that an exception from the control write can be swallowed while a
    // failed data write still propagates.
    odDelegate.writeBytesToDomain(BootloaderConstants.DOMAIN_DATA, bootloaderCommand.asArray());
    try {
      odDelegate.writeNumber(BootloaderConstants.DOMAIN_CONTROL, 5L);
    } catch (JctProtocolException e) {
      //errors while writing the control entry are ignored here
    }
    // Fixed 4000 ms pause before returning, with no check that the firmware actually started.
    TimeUtils.sleep(4000L, "in startFirmware");
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    odDelegate.writeBytesToDomain(BootloaderConstants.DOMAIN_DATA, bootloaderCommand.asArray());
    // The data domain is written first, then the control entry; the status polling afterwards
    // waits for this entry to read 0.
    odDelegate.writeNumber(BootloaderConstants.DOMAIN_CONTROL, 5L);
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    send(bootloaderCommand);
    long flashStatus = pollFirmwareFlashStatus();

    if(flashStatus == 0L) {
      // The reply overwrites the same domain the command was written to, so it is read back from
      // there.
      return odDelegate.readBytesFromDomain(BootloaderConstants.DOMAIN_DATA);
    } else {
      throw new JctProtocolException("The bootloader was unable to process the following command: " + bootloaderCommand.toString());
    }
  }

  @Override
  public void dispose() {
    //nothing to do
  }

  private long readStatus() throws JctProtocolException, JctResourceException {
    // Starting value 5 is non-zero, so a read timeout counts as "not finished" in the polling
    // loop.
    long status = 5L;
    try {
      status = odDelegate.readNumber(BootloaderConstants.DOMAIN_CONTROL);
    } catch (JctTimeoutException e) {
      log.info("Timeout while reading the flash status", e);
    }
    return status;
  }

  private DataTypeProvider createBootloaderDataTypeProvider() {
    return odAddress -> {
      if (odAddress.getIndex() == 0x1F51 && 1 <= odAddress.getSubIndex() && odAddress.getSubIndex() <= 3)  {
        return EntryDataType.U8;
      } else {
        throw new JctInvalidAddressException("This address is not supported by the bootloader: " + odAddress);
      }
    };
  }
}
