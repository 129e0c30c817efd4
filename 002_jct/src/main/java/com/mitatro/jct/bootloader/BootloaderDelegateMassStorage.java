/*
 * Drives a bootloader that shows up as a mounted directory. Each command is serialized and written
 * into FIRMWARE.BIN under the root directory, and device facts are read by parsing the info file
 * found there. No reply is ever read from the device: sendAndExpectAnswer builds an "OKAY" answer
 * itself, so callers can decode it like a real reply. Queries and firmware operations first call
 * assertCommandMode. Starting the firmware sends a reboot command and then either waits for the
 * mass storage root to return or sleeps for a fixed time.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.CommandWithoutHeader;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsMs;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.id.DeviceIdentifier;
import com.mitatro.jct.id.DeviceIdentifierUtils;
import com.mitatro.jct.ms.InfoBinData;
import com.mitatro.jct.ms.InfoBinFileParser;
import com.mitatro.jct.ms.ScannerMassStorage;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.CommunicationTracing;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class BootloaderDelegateMassStorage extends BootloaderDelegate {

  /**
   * Milliseconds startFirmware waits for the drive to reappear when the device identifier is
   * usable; the other constant is the plain sleep used otherwise.
   */
  private static final int WAITING_TIME_FOR_MASSSTORAGE = 10000;
  private static final int WAITING_TIME_FOR_FIRMWARE = 5000;

  /**
   * Mounted directory of the device; every read and write in this class resolves its files against
   * it.
   */
  private File root;

  public BootloaderDelegateMassStorage(File root) {
    super(new BootloaderFunctionsMs());
    this.root = root;
  }

  public File getRoot() {
    return root;
  }

  @Override
  public void performMagicTransaction() throws JctProtocolException, JctResourceException
  {
    try {
      // Fails early with a readable message instead of letting the directoryContains call fail on
      // a missing or non-directory path.
      if (!root.exists() || !root.isDirectory()) {
        throw new JctResourceException(
          "BootloaderDelegateMassStorage: "
              + root.getAbsolutePath()
              + " is not a valid path");
      }
      // The BOOTMODE.!!! marker must be a direct or nested child of root, otherwise the directory
      // is rejected even if it exists.
      if (!FileUtils.directoryContains(root, new File(root, "BOOTMODE.!!!"))) {
        throw new JctResourceException(
          "BootloaderDelegateMassStorage: "
              + root.getAbsolutePath()
              + " doesn't containt the file "
              + "BOOTMODE.!!!");
      }
    } catch (IOException e) {
      // IOException from directoryContains is rewrapped so callers only deal with the JCT
      // exception types.
      throw new JctResourceException(e.getMessage(), e);
    }
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException,
          JctResourceException {
    assertCommandMode();
    // Uses header version 513, the same value startFirmware and the old-style OTP write use on
    // this transport.
    rebootBootloaderWithNormalCommand(513, waitForAnswer);
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    // The fabricated answer is dropped; only the file write matters here.
    sendAndExpectAnswer(bootloaderCommand);
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    File firmwareBinFile = new File(root, "FIRMWARE.BIN");
    try {
      log.debug("Writing message to " + firmwareBinFile.getAbsolutePath() + "\n" + bootloaderCommand);
      byte[] data = bootloaderCommand.asArray();
      CommunicationTracing.notifyTracers(ArrayUtil.toString(data));
      // Append is false, so each command replaces the whole file; two sends in a row leave only
      // the second command on disk.
      FileUtils.writeByteArrayToFile(firmwareBinFile, data, false);

      // This answer is built locally and does not come from the device, so it reads as "OKAY"
      // whether or not the device accepted the command.
      byte[] answer = "OKAY".getBytes(StandardCharsets.US_ASCII);
      CommandGeneral answerCommand = new CommandGeneral.CommandGeneralBuilder()
              .withCommand(CommandType.UNKOWN.getId())
              .withData(answer)
              .build();
      return answerCommand.asArray();
    } catch (IOException e) {
      throw new JctResourceException("Failed to write bootloader commands in " + firmwareBinFile.getAbsolutePath(), e);
    }
  }

  @Override
  public void flashFirmware(File firmwareFile, ProgressListener progressListener) throws JctProtocolException, JctResourceException {
    // Checked before reading so a missing path gets a clear message rather than a generic read
    // failure.
    if (!firmwareFile.exists()) {
      throw new JctResourceException("The firmware file does not exist.");
    }
    try {
      flashFirmware(FileUtils.readFileToByteArray(firmwareFile), progressListener);
    } catch (IOException e) {
      throw new JctResourceException("The firmware file could not be read.", e);
    }
  }

  @Override
  public void flashFirmware(byte[] firmwareFileData, ProgressListener progressListener) throws JctProtocolException, JctResourceException
  {
    assertCommandMode();
    // Progress jumps from 0 straight to 100 because the whole image goes out in a single file
    // write.
    progressListener.accept(new ProgressState(0,100, CommandType.FIRMWARE_ID.getDescription()));
    try {
      // The entire image is wrapped without a command header and written as one FIRMWARE.BIN.
      CommandWithoutHeader cmd = new CommandWithoutHeader(firmwareFileData);
      send(cmd);
    } finally {
      // Runs in finally, so listeners see "Finished" even when the send throws.
      progressListener.accept(new ProgressState(100,100, "Finished"));
    }
  }

  @Override
  @SuppressWarnings("squid:S1166") //sonarLint: Exception handlers should preserve the original exceptions
  public void startFirmware() throws JctProtocolException, JctResourceException {
    assertCommandMode();
    ensureStartFirmwareSupportedOrThrow();
    // Read before the reboot command is sent, because the wait below needs the identifier to
    // recognise the returning drive.
    DeviceIdentifier deviceIdentifier = getDeviceIdentifierFromBootloader();

    Command bootloaderCommand = functions.createCommand(EncryptionType.NONE, CommandType.REBOOT_CMD.getId(),
      513, new byte[] {});
    send(bootloaderCommand);

    // Usable identifier: wait up to 10000 ms for the matching mass storage root; otherwise just
    // sleep 5000 ms.
    if (deviceIdentifier.isUsable()) {
      new ScannerMassStorage().waitForMassStorageRoot(deviceIdentifier, WAITING_TIME_FOR_MASSSTORAGE);
    } else {
      TimeUtils.sleep(WAITING_TIME_FOR_FIRMWARE, "in startFirmware");
    }
  }

  private DeviceIdentifier getDeviceIdentifierFromBootloader() throws JctResourceException {
    InfoBinData data = InfoBinFileParser.parseInfoBin(root);
    return DeviceIdentifierUtils.fromInfoBin(data);
  }

  private void ensureStartFirmwareSupportedOrThrow() throws JctResourceException, JctProtocolException {
    String bootloaderReleaseTag = getBootloaderReleaseTag();
    if (!doesSupportStartFirmware(bootloaderReleaseTag)) {
      String msg = String.format("Your bootloader version is too old (%s), please upgrade your bootloader first", bootloaderReleaseTag);
      throw new JctProtocolException(msg);
    }
  }

  public boolean doesSupportStartFirmware() throws JctResourceException, JctProtocolException {
    assertCommandMode();
    return doesSupportStartFirmware(getBootloaderReleaseTag());
  }

  public boolean doesSupportStartFirmware(String bootloaderVersion) {
    // Any release tag containing "BL-CL3 V1." is treated as too old; for example "BL-CL3 V1.4"
    // gives false and "BL-CL3 V2.0" gives true. A null tag throws NullPointerException.
    return !bootloaderVersion.contains("BL-CL3 V1.");
  }

  @Override
  public void dispose() {
    //nothings to do here
  }

  @Override
  public long getBootloaderVersion() throws JctResourceException, JctProtocolException {
    assertCommandMode();
    // The info file is parsed again on each call, so the value follows whatever the device
    // currently exposes.
    InfoBinData data = InfoBinFileParser.parseInfoBin(root);
    return data.getBootloaderVersionNumber();
  }

  @Override
  public String getBootloaderReleaseTag() throws JctProtocolException, JctResourceException {
    assertCommandMode();
    InfoBinData data = InfoBinFileParser.parseInfoBin(root);
    return data.getSoftwareVersionString();
  }

  @Override
  public String getUid() throws JctProtocolException, JctResourceException {
    assertCommandMode();
    InfoBinData data = InfoBinFileParser.parseInfoBin(root);
    return data.getUniqueDeviceId();
  }

  @Override
  public void writeToOtp(int offset, byte[] data)
      throws JctProtocolException, JctResourceException {
    // Both address styles are sent every time, new-style first; since each write overwrites
    // FIRMWARE.BIN, the old-style command is the one left in the file.
    runOtpCommandWithNewVersion(offset, data);
    runOtpCommandWithOldVersion(offset, data);
  }

  private void runOtpCommandWithOldVersion(int offset, byte[] data) throws JctProtocolException, JctResourceException {
    // Absolute address: offset 0x10 gives 0x1FFF7810.
    long otpAddress = 0x1FFF7800L + offset;
    CommandMassStorage.CommandMassStorageBuilder massStorageBuilder = CommandMassStorage.buildWriteToAddressCommand();
    CommandMassStorage commandMassStorage = massStorageBuilder
        .withHeaderVersion(513)
        .withCommand(CommandType.WRITE_OTP.getId())
        .withData(data)
        .withAddress(otpAddress)
        .withEncryptionType(EncryptionType.NONE)
        .build();
    byte[] bytes = sendAndExpectAnswer(commandMassStorage);
    String answer = AnswerMessageDecoder.getCommandDataAsString(bytes);
    if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
      throw new JctProtocolException("Bootloader reported an error: " + Arrays.toString(bytes));
    }
  }

  private void runOtpCommandWithNewVersion(int offset, byte[] data) throws JctProtocolException, JctResourceException {
    CommandMassStorage.CommandMassStorageBuilder massStorageBuilder = CommandMassStorage.buildWriteToAddressCommand();
    // Header version 514 carries the raw offset as the address, unlike the 513 variant, which adds
    // a base address.
    CommandMassStorage commandMassStorage = massStorageBuilder
        .withHeaderVersion(514)
        .withCommand(CommandType.WRITE_OTP.getId())
        .withData(data)
        .withAddress(offset)
        .withEncryptionType(EncryptionType.NONE)
        .build();
    byte[] bytes = sendAndExpectAnswer(commandMassStorage);
    String answer = AnswerMessageDecoder.getCommandDataAsString(bytes);
    if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
      throw new JctProtocolException("Bootloader reported an error: " + Arrays.toString(bytes));
    }
  }
}
