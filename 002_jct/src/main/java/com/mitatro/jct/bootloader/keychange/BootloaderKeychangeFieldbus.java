/*
 * Changes a device key by relaying packets between the keychanger on the serial port and the
 * bootloader reached through a BootloaderDelegate. After an initial delegate call, each round
 * sends the current message to the keychanger and strips the keychanger's 4-byte header. It parses
 * the rest into a bootloader command, sends that, checks the answer for FAIL and wraps the answer
 * in a new 'NT' frame for the next round. The rounds end when the bootloader's answer carries the
 * success command code.
 */
package com.mitatro.jct.bootloader.keychange;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.SerialPortInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class BootloaderKeychangeFieldbus extends BootloaderKeychange {

  /**
   * Carries every bootloader-side exchange, including the first call in changeKey.
   */
  private BootloaderDelegate bootloaderDelegate;

  public BootloaderKeychangeFieldbus(
      SerialPortInterface serialPortKeyChanger,
      BootloaderDelegate bootloaderDelegate) {
    super(serialPortKeyChanger);
    this.bootloaderDelegate = bootloaderDelegate;
  }

  /**
   * Relays messages between the keychanger and the bootloader until the bootloader reports a
   * successful key change.
   *
   * @param referenceKeyFilePath the file containing the reference key
   * @param keyIndex the key to change
   */
  @Override
  public void changeKey(File referenceKeyFilePath, KeyIndex keyIndex)
      throws JctResourceException, JctProtocolException {
    // Runs once, before the keychanger is contacted or any key data is prepared.
    bootloaderDelegate.performMagicTransaction();

    // Layout: byte 0 is zero, byte 1 is the key index sub-command (0, 1 or 2), then the whole
    // reference file.
    final byte[] transmitData = prepareInitialTransmitData(keyIndex, referenceKeyFilePath);

    Command startKeyChangeBuilder = new CommandGeneral.CommandGeneralBuilder()
        .withCommand(KC_CMD_START_KEYCHANGE).withData(transmitData).build();
    InternalMessage keyChangerMessage = new KeychangerMessage(startKeyChangeBuilder);

    byte[] bootLoaderAnswer = null, keyChangerAnswer = null;
    // A null answer counts as unsuccessful, so at least one round always runs. The loop has no
    // limit of its own and ends only on the success code or on an exception from a send, a receive
    // or the FAIL check.
    while (!isKeyChangeSuccessful(bootLoaderAnswer)) {
      //1. Empfange EINEN PAKET von der Keychanger.exe
      keyChangerAnswer = serialPortKeyChanger.sendAndReceive(keyChangerMessage, 1_000).toByteArray();
      // 2. Packe auf Modbus und sende
      bootLoaderAnswer = bootloaderDelegate
          .sendAndExpectAnswer(createBootloaderCommand(keyChangerAnswer));
      // Auf FAIL prüfen
      checkErrorOrThrow(bootLoaderAnswer);
      // Antwort modbus packen und zurück senden
      keyChangerMessage = new KeychangerMessage(bootLoaderAnswer, true);
    }
    // The key bytes are overwritten only after success, because any exception leaves the loop
    // before this line.
    Arrays.fill(transmitData, (byte) 0xFF);
  }

  private byte[] prepareInitialTransmitData(KeyIndex keyIndex, File referenceKeyFilePath)
      throws JctResourceException {
    final byte[] referenceKeyData;
    try {
      referenceKeyData = Files.readAllBytes(referenceKeyFilePath.toPath());
    } catch (IOException e) {
      throw new JctResourceException("The reference file at "
          + referenceKeyFilePath.getAbsolutePath() + " could not be read.", e);
    }

    // The whole reference file is copied behind the two sub-command bytes, so a 32-byte file gives
    // 34 bytes.
    final byte[] transmitData = new byte[referenceKeyData.length + SUBCOMMAND_LENGTH];
    transmitData[0] = 0;
    transmitData[1] = keyIndex.getSubCommand();

    System.arraycopy(referenceKeyData, 0, transmitData, SUBCOMMAND_LENGTH, referenceKeyData.length);
    // Overwrites the read buffer once its bytes are copied, leaving the key only in transmitData.
    Arrays.fill(referenceKeyData, (byte) 0xFF);
    return transmitData;
  }

  /**
   * Drops the keychanger's 4-byte header before parsing; a 10-byte packet yields a 6-byte command
   * array.
   */
  private Command createBootloaderCommand(byte[] originData) throws JctProtocolException {
    final byte[] commandByteArray = Arrays
        .copyOfRange(originData, USB_HEADER_SIZE, originData.length);
    Command command = CommandFactory.getFromByteArray(commandByteArray);
    return command;
  }

  private boolean isKeyChangeSuccessful(byte[] bootLoaderAnswer) {
    // Beim ersten Durchlauf gibt es noch keine Antwort des Bootloaders
    if (bootLoaderAnswer == null) {
      return false;
    }

    // Reads the 16-bit command code right after the 4-byte header. Only KC_CMD_KEYCHANGE_SUCCESS
    // ends the relay loop.
    int command = get16BitIntFromByteArray(USB_HEADER_SIZE, bootLoaderAnswer);
    if (command == KC_CMD_KEYCHANGE_SUCCESS) {
      return true;
    }

    return false;
  }
}
