/*
 * Carries bootloader commands over a serial maintenance bus: each command is wrapped in a
 * MaintenanceBusMessage and sent through the serial port proxy with a timeout, and the payload is
 * cut out of the answer. The timeout defaults to 6000 unless the MAINTENANCE_TIMEOUT environment
 * variable sets another value.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.maint.MaintenanceBusMessage;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.SerialPortProxy;

public class BootloaderDelegateMaintenanceBus extends BootloaderDelegate {
  private static final String MAINTENANCE_TIMEOUT_ENV_VAR = "MAINTENANCE_TIMEOUT";
  private static final int DEFAULT_TIMEOUT = 6000;
  protected int timeOutMs = DEFAULT_TIMEOUT;
  private SerialPortProxy serialPortProxy;

  public BootloaderDelegateMaintenanceBus(SerialPortProxy serialPortProxy) {
    super(new BootloaderFunctionsStandard());
    this.serialPortProxy = serialPortProxy;

    // The environment variable overrides the default timeout.
    String systemPropertyTimeout = System.getenv(MAINTENANCE_TIMEOUT_ENV_VAR);
    if (systemPropertyTimeout != null) {
      // Read once, in the constructor; a non-numeric value makes Integer.parseInt throw
      // NumberFormatException, so the object is not created.
      timeOutMs = Integer.parseInt(systemPropertyTimeout);
    }
  }

  @Override
  public void dispose() {
    // nop
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    MaintenanceBusMessage mbm = new MaintenanceBusMessage(bootloaderCommand.asArray());
    InternalMessage answerMessage = serialPortProxy.sendAndReceive(mbm, timeOutMs);
    return getMessagePayload(answerMessage);
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException, JctResourceException {
    rebootBootloaderWithNormalCommand(512, waitForAnswer);
  }

  @Override
  public void startFirmware() throws JctProtocolException, JctResourceException {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  // Bytes 2 and 3 hold the big-endian payload length; the payload starts at byte 4.
  private byte[] getMessagePayload(InternalMessage answerMessage)
      throws JctProtocolException, JctResourceException {
    byte[] messageData = answerMessage.toByteArray();
    // Example: bytes 2 and 3 holding 0x01 and 0x02 give (1 << 8) | 2 = 258, so 258 bytes are
    // copied from index 4; the masks stop negative bytes from sign-extending.
    int dataLength = (messageData[2] & 0xFF) << 8;
    dataLength |= messageData[3] & 0xFF;
    byte[] payload = new byte[dataLength];
    // If the answer holds fewer than 4 + dataLength bytes, arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(messageData, 4, payload, 0, dataLength);

    return payload;
  }
}
