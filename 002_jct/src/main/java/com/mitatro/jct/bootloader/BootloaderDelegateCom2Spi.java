/*
 * Sends a bootloader command over a COM2/SPI link and fetches its answer in a second transaction:
 * the command is written and its reply discarded, then, after a short delay, a GET_ANSWER command
 * is sent and its reply returned. A busy reply gets one extra poll after a longer wait. A failed
 * attempt is retried, up to five attempts in total, and the timings come from environment
 * variables read when the object is created.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.spi.Com2SpiDelegate;
import com.mitatro.jct.spi.Com2SpiMessage;
import com.mitatro.jct.spi.InfoByte;
import com.mitatro.jct.utils.EnvironmentVariables;
import com.mitatro.jct.utils.TimeUtils;

public class BootloaderDelegateCom2Spi extends BootloaderDelegate {
  private final static int DELAY_WHEN_BUSY = 3000;
  private final static int MAX_RETRIES = 5;

  /**
   * Milliseconds to wait between writing the command and sending GET_ANSWER, set by
   * JCT_BL_SPI_DELAY_BETWEEN_SEND_RECEIVE with a default of 20.
   */
  private int dealyBetweenSendReceive = EnvironmentVariables
      .getInt("JCT_BL_SPI_DELAY_BETWEEN_SEND_RECEIVE", 20);
  private int receiveTimeout = EnvironmentVariables
      .getInt("JCT_BL_SPI_RECEIVE_TIMEOUT", 100);
  private int dealyBetweenRetries = EnvironmentVariables
      .getInt("JCT_BL_SPI_DELAY_BETWEEN_RETRIES", 50);

  private Com2SpiDelegate com2SpiDelegate;

  public BootloaderDelegateCom2Spi(Com2SpiDelegate com2SpiDelegate) {
    super(new BootloaderFunctionsStandard());
    this.com2SpiDelegate = com2SpiDelegate;
    // Field initializers run before this constructor body, so receiveTimeout already holds the
    // environment value (default 100) when it is handed to the delegate.
    this.com2SpiDelegate.setReceiveTimeout(receiveTimeout);
  }

  @Override
  public void dispose() {
    // nop
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    Exception lastException = null;
    // Five attempts with a pause (default 50) after each failure except the last, so at most four
    // pauses happen before the final exception.
    for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
      try {
        Com2SpiMessage sendMessage = new Com2SpiMessage();
        sendMessage.setData(bootloaderCommand.asArray());
        sendMessage.setInfoByte(new InfoByte(3));

        // The expected answer length is set so the info byte carries the answer length for polling COM2/SPI modules.
        sendMessage.setExpectedAnswerLength(1056);
        // The reply to the command itself is dropped; the answer the caller gets comes from the
        // GET_ANSWER poll below.
        com2SpiDelegate.sendMessageAndDiscardAnswer(sendMessage);

        Command getAnswerCommand = functions.createCommand(EncryptionType.NONE, CommandType.GET_ANSWER.getId(), 512, new byte[] {});
        Com2SpiMessage getAnswerMessage = new Com2SpiMessage();
        getAnswerMessage.setData(getAnswerCommand.asArray());
        getAnswerMessage.setInfoByte(new InfoByte(3));
        getAnswerMessage.setExpectedAnswerLength(1056);

        // This delay runs before every GET_ANSWER poll, including on each retry.
        TimeUtils.sleep(dealyBetweenSendReceive, "Communication delay for COM2SPI");

        byte[] answer = com2SpiDelegate.sendAndReturnAnswer(getAnswerMessage).getData();
        String answerAsString = AnswerMessageDecoder.getCommandDataAsString(answer);
        // A busy answer is polled once more after three seconds; if that second answer is still
        // busy, the attempt fails and the retry loop takes over.
        if (AnswerMessageDecoder.isAnswerBusy(answerAsString)) {
          // BL device needs some sleep time
          log.info("Bootloader is busy, waiting for " + DELAY_WHEN_BUSY + " milliseconds before retry...");
          TimeUtils.sleep(DELAY_WHEN_BUSY, "Bootloader is busy");
          answer = com2SpiDelegate.sendAndReturnAnswer(getAnswerMessage).getData();
          if (AnswerMessageDecoder.isAnswerBusy(AnswerMessageDecoder.getCommandDataAsString(answer))) {
            // This JctProtocolException is thrown inside the try, so it lands in the catch below:
            // a still-busy bootloader uses up one attempt rather than ending the call.
            throw new JctProtocolException("Bootloader is still busy after " + DELAY_WHEN_BUSY + " milliseconds.", lastException);
          }
          return answer;
        }

        return answer;

      } catch (JctProtocolException | JctResourceException e) {
        lastException = e;
        // On the last attempt nothing sleeps; the loop ends and the exception after it carries the
        // last failure as its cause.
        if (attempt == MAX_RETRIES - 1) {
          log.debug("Reading answer was unsuccessful, after " + MAX_RETRIES + " attempts. Error: " + e.getMessage(), e);
        } else {
          TimeUtils.sleep(dealyBetweenRetries, "Delay between retries for COM2SPI");
          log.debug("Reading answer was unsuccessful, retrying: " + (attempt + 1) + "/" + MAX_RETRIES + ". " + e.getMessage(), e);
        }
      }
    }
    throw new JctProtocolException("Failed to perform COM2SPI transaction after " + MAX_RETRIES + " attempts.", lastException);
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException, JctResourceException {
    rebootBootloaderWithNormalCommand(512, waitForAnswer);
  }

  @Override
  public void startFirmware() throws JctProtocolException, JctResourceException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
