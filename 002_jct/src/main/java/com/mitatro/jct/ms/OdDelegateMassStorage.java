package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class implements the object dictionary access via the mass storage interface.
 *
 */
public class OdDelegateMassStorage extends OdDelegate {

  private static final String HEX_FORMAT_OD_ADDRESS = "%04X:%02X";
  private static final String FAILED_TO_DELETE_FILE = "Failed to delete file: ";
  private File root; // e.g. D:\\ on Windows, and on MacOS the root is "/Volumes}/NANOJSTICK"
  private CommandExecutor commandExecutor;

  protected static final Log staticLog = LogFactory.getLog(OdDelegateMassStorage.class);

  /**
   * The executor is chosen once, from the OS. Any OS other than macOS or Windows fails here with
   * an unchecked exception.
   */
  public OdDelegateMassStorage(File path) {
    root = path;

    // init the correct platform dependent executor instance
    if (OperatingSystem.isMacOs()) {
      commandExecutor = new MacCommandExecutor();
    } else if (OperatingSystem.isWindows()) {
      commandExecutor = new WinCommandExecutor(root);
    } else {
      throw new JctUncheckedException("Unsupported operating system: " + OperatingSystem.getOsName());
    }
  }

  /**
   * Never throws. A failed deletion is only logged.
   */
  @Override
  public void dispose() {
    try {
      deleteOdInterfaceFile(root);
    } catch (JctResourceException e) {
      staticLog.error("Error while disposing", e);
    }
  }

  @Override
  public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {
    tracer.writeNumber(odAddress, value);

    // Writes send "index:subindex=decimal". For example, index 0x6040, subindex 0 and value 15
    // give "6040:00=15". Reads send only the address, as in "6040:00".
    String command = String.format("%04X:%02X=%d", odAddress.getIndex(), odAddress.getSubIndex(), value);
    commandExecutor.runCommand(getOdInterfaceFile(), command, false);
  }

  @Override
  public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
    tracer.readNumber(odAddress);

    EntryDataType dataType = getEntryDataTypeOrThrow(odAddress);

    String command = String.format(HEX_FORMAT_OD_ADDRESS, odAddress.getIndex(), odAddress.getSubIndex());
    String result = commandExecutor.runCommand(getOdInterfaceFile(), command, true);

    return DataConverter.hexStringToLong(dataType, result);
  }

  @Override
  public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
    tracer.readFloat(odAddress);

    EntryDataType dataType = getEntryDataTypeOrThrow(odAddress);
    String command = String.format(HEX_FORMAT_OD_ADDRESS, odAddress.getIndex(), odAddress.getSubIndex());
    String result = commandExecutor.runCommand(getOdInterfaceFile(), command, true);
    return DataConverter.hexStringToFloat(dataType, result);
  }

  @Override
  public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {
    tracer.readString(odAddress);

    EntryDataType dataType = getEntryDataTypeOrThrow(odAddress);

    staticLog.debug("Massstorage, read String datatype: " + dataType);

    // Subindices run up to 0xFD (253), so the buffer holds 255 values.
    final int maxPossibleSubIndex = 0xFD;
    final int maxLength = maxPossibleSubIndex + 2;
    long characters[] = new long[maxLength];
    int lastSubIndexToRead = 0;

    // Subindex 00 holds either the last subindex to read, or (if larger than 0xFF) already the first char
    lastSubIndexToRead = (int) readRawNumber(new OdAddress(odAddress.getIndex(), 0));
    staticLog.debug("Massstorage, read String; last index to read: " + lastSubIndexToRead);
    // A value above 0xFF cannot be a subindex count, so its low byte is taken as the first
    // character. For example, 0x141 gives 0x41. The rest is read from subindex 1 onward until a
    // zero.
    if (lastSubIndexToRead > 0xFF) {
      // There is something different from a length at 0x00
      characters[0] = lastSubIndexToRead & 0xFF;
      for (int subindex = 1; subindex <= ((maxLength - 1)); subindex++) {
        long value = readRawNumber(new OdAddress(odAddress.getIndex(), subindex));
        characters[subindex] = value;
        if (value == 0)
          break;
      }
    } else {
      // There is a length at 0x00
      int currentDestinationIndex = 0;
      // A count of zero is treated as "read up to 0xFD".
      if (lastSubIndexToRead == 0) {
        lastSubIndexToRead = maxPossibleSubIndex;
      }
      for (int subindex = 1; subindex <= ((lastSubIndexToRead)); subindex++) {
        long value = 0;
        OdAddress odAddressToRead = new OdAddress(odAddress.getIndex(), subindex);
        value = readRawNumber(odAddressToRead);
        staticLog.debug("Massstorage; Read String, ReadNumber: " + odAddressToRead + ", got Value: " + value);
        // Only STRING entries stop at a zero value. Other types keep zeros and read up to the
        // count.
        if (value == 0 && (dataType == EntryDataType.STRING)) {
          break;
        }
        characters[currentDestinationIndex++] = value;
        if (currentDestinationIndex >= maxLength)
          break;
      }
    }

    StringBuilder sb = new StringBuilder();
    if (dataType == EntryDataType.STRING) {
      for (int i = 0; i < characters.length; i++) {
        if (characters[i] == 0)
          break;
        // Each value is masked to 7 bits, so 0xC1 becomes 0x41.
        sb.append((char) (characters[i] & 0x7F));
      }
    } else {
      // If the string has a dollar, we have last char at lastSubIndexToRead - 2
      for (int i = 0; i < characters.length; i++) {
        // Non-STRING output keeps at most lastSubIndexToRead - 1 characters. For example, a count
        // of 5 keeps the values from subindices 1 to 4.
        if (i >= (lastSubIndexToRead - 1))
          break; // detect if the string has a dollar and stop cycling at the index with the dollar (lastSubIndexToRead - 2)
        sb.append((char) (characters[i] & 0x7F));
      }
    }
    return sb.toString();
  }

  @Override
  public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
    tracer.readNumber(odAddress);

    String command = String.format(HEX_FORMAT_OD_ADDRESS, odAddress.getIndex(), odAddress.getSubIndex());
    String result = commandExecutor.runCommand(getOdInterfaceFile(), command, true);

    if (result.equals("")) // result of Command execute is "", when OD is not found on the object identifier of the motor
      throw new JctProtocolException("The entry " + odAddress.toString() + " doesn't seem to exist.");

    try {
      // The answer is parsed as hexadecimal, so "FFFFFFFF" gives 4294967295. Text that is not hex
      // becomes a JctProtocolException.
      return Long.parseLong(result, 16);
    } catch (NumberFormatException e) {
      throw new JctProtocolException(String.format("Invalid answer \"%s\" while trying to read address %s", result, odAddress.toString()), e);
    }
  }

  @Override
  public void writeBytesToDomain(OdAddress odAddress, byte[] block) {
    tracer.writeDomain(odAddress, block);

    // Domain access is not supported over mass storage. Both directions trace first, then throw
    // unchecked.
    throw new JctUncheckedException("No domain available");
  }

  @Override
  public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {
    tracer.readDomain(odAddress);

    throw new JctUncheckedException("No domain available");
  }

  @Override
  public String toString() {
    return String.format("OdDelegateMassStorage [root=%s]", root.getAbsolutePath());
  }

  public File getRootFolder() {
    return root;
  }

  /**
   * Fetch the file descriptor used for object dictionary access
   * 
   * @return the OD interface file
   */
  private File getOdInterfaceFile() {
    return getOdInterfaceFile(root);
  }

  /**
   * Fetch the file descriptor used for object dictionary access
   * 
   * @param root the root folder that contains the object dictionary interface file
   * @return the OD interface file
   */
  public static File getOdInterfaceFile(File root) {
    // All OD commands go through this file in the root. While it exists, NanoJ support over mass
    // storage is disabled.
    return new File(root, "DEBUG123.TXT");
  }

  /**
   * Deletes the object dictionary interface file, if it exists.
   *
   * @param root the root folder that contains the object dictionary interface file
   *
   * @throws JctResourceException Thrown if the file could not be deleted
   */
  public static void deleteOdInterfaceFile(File root) throws JctResourceException {
    File odInterfaceFile = getOdInterfaceFile(root);
    try {
      Files.deleteIfExists(odInterfaceFile.toPath());
    } catch (IOException e) {
      throw new JctResourceException(FAILED_TO_DELETE_FILE + odInterfaceFile, e);
    }

    // Checked again after deleteIfExists, so a file that is still present after the call is
    // reported as a failure.
    if (odInterfaceFile.exists()) {
      throw new JctResourceException(FAILED_TO_DELETE_FILE + odInterfaceFile);
    }
  }

  /**
   * Replaces the command executor.
   * 
   * @param commandExecutor the new command executor.
   */
  void setCommandExecutor(CommandExecutor commandExecutor) {
    // Package-private, so only classes in this package can replace the executor chosen in the
    // constructor.
    this.commandExecutor = commandExecutor;
  }

}
