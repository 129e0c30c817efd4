package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.modbus.OdDelegateModbus;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.TimeUtils;

/**
 * Implementation for a Bootloader which is connected to the host using a Modbus serial connection.
 * Allows to reboot the board, start the firmware, read the bootloader version and release tag, and write a chunk of data
 */
public class BootloaderDelegateModbusSerial extends BootloaderDelegateOd
{
  /**
   * Create a bootloader delegate with a modbus serial connection
   *
   * @param serialAdapter existing connection to use
   * @param modbusAddress modbus address of the device
   */
  public BootloaderDelegateModbusSerial(SerialPortProxy serialAdapter, int modbusAddress)
  {
    super(new BootloaderFunctionsStandard(), new OdDelegateModbusSerial(serialAdapter, modbusAddress, TransportType.RTU_SERIAL));
    // Modbus replies wait at most 3000 ms.
    getOdDelegateModbus().setTimeOutMs(3000);
  }

  protected OdDelegateModbus getOdDelegateModbus() {
    return (OdDelegateModbus) odDelegate;
  }

  @Override
  public void rebootBootloader() throws JctProtocolException, JctResourceException {
    // The no-argument reboot never waits for the bootloader's answer.
    rebootBootloader(false);
  }

  @Override
  protected void rebootBootloaderWithNormalCommand(int protocolVersion, boolean waitForAnswser) throws JctProtocolException,
      JctResourceException {
    assertCommandMode();
    log.debug("sending REBOOT command...");
    Command bootloaderCommand = functions.createCommand(EncryptionType.NONE, CommandType.REBOOT_CMD.getId(), protocolVersion, new byte[] {});
    // Only timeouts are swallowed here. An answer whose data is not exactly "OKAY" still throws a
    // protocol exception.
    try {
      if (waitForAnswser) {
        byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
        String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);
        if (!"OKAY".equals(answer)) {
          String msg = String.format("Invalid answer from bootloader: %s (%s)", answer, ArrayUtil.toString(byteAnswer));
          throw new JctProtocolException(msg);
        }
      } else {
        send(bootloaderCommand);
      }
    } catch (JctTimeoutException e) {
      // timeouts during the reboot are ignored
    }
  }

  /**
   * Only polls isInCommandMode every 100 ms; nothing is sent to the device here.
   */
  @Override
  public void activateCommandMode(long timeoutMs) throws JctTimeoutException {
    int retryCounter = 1; //current count
    int maxRetries = 5; //max tries
    long pollingMs = 100L; //polling interval 100 ms
    long start = System.currentTimeMillis();
    while (true) {
      log.info("Try to switch to bootmode. Try " + retryCounter + " of " + maxRetries);

      if (isInCommandMode()) {
        return;
      }
      boolean timeout = System.currentTimeMillis() - start > timeoutMs;
      boolean maxRetriesReached = retryCounter >= maxRetries;
      // Gives up only when the timeout has passed and at least 5 checks were made. E.g. timeoutMs
      // 0 still checks 5 times, roughly 400 ms.
      if (timeout && maxRetriesReached) {
        throw new JctTimeoutException("Timeout while trying to activate bootloader");
      }
      retryCounter++;
      TimeUtils.sleep(pollingMs, "Waiting for the activation of the bootloader");
    }
  }
}
