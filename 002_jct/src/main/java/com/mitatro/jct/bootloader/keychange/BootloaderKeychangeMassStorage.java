/*
 * Changes keys on a device that shows up as a mass storage directory. One half of the reference
 * key file is sent to the keychanger, together with the last 8 bytes of the directory's INFO.BIN.
 * The keychanger's answer, minus its 4-byte header, is written to firmware.bin in the same
 * directory. Each key is handled in its own round, with a single send and no FAIL check.
 */
package com.mitatro.jct.bootloader.keychange;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.SerialPortInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class BootloaderKeychangeMassStorage extends BootloaderKeychange {

	/**
	 * Added to the key index sub-command, so mass storage sends 3 for the first key and 4 for the
	 * second.
	 */
	private static final byte MASS_STORAGE_KEY_INDEX_OFFSET = 3;

	/**
	 * Used as a directory: INFO.BIN is read from it and firmware.bin is written into it.
	 */
	private File massStoragePath;

	public BootloaderKeychangeMassStorage(File massStorageFile, SerialPortInterface serialPortKeyChanger) {
		super(serialPortKeyChanger);
		this.massStoragePath = massStorageFile;
	}

	@Override
	public void changeKey(File referenceKeyFilePath, KeyIndex keyIndex) throws JctResourceException, JctProtocolException {
		// Both halves are prepared whatever keyIndex is, so the reference file is read twice and
		// each read buffer is overwritten.
		final byte[] firstKeyData = prepareInitialTransmitData(referenceKeyFilePath, KeyIndex.FIRST_KEY);
		final byte[] secondKeyData = prepareInitialTransmitData(referenceKeyFilePath, KeyIndex.SECOND_KEY);

		switch (keyIndex) {
		case FIRST_KEY:
			doKeychange(firstKeyData);
			break;
		case SECOND_KEY:
			doKeychange(secondKeyData);
			break;
		case BOTH_KEYS:
			// Runs the first key, then the second. Each round writes firmware.bin, so the second
			// answer replaces the first.
			doKeychange(firstKeyData);
			doKeychange(secondKeyData);
			break;
		default:
			throw new JctUncheckedException("The given keyIndex " + keyIndex + " is not supported.");
		}
	}

	private byte[] prepareInitialTransmitData(File referenceKeyFilePath, KeyIndex keyIndex) throws JctResourceException {
		final byte[] referenceKeyData;
		try {
			referenceKeyData = Files.readAllBytes(referenceKeyFilePath.toPath());
		} catch (IOException e) {
			throw new JctResourceException(
					"The reference file at " + referenceKeyFilePath.getAbsolutePath() + " could not be read.", e);
		}
		// Integer division splits the file into halves. With 33 bytes each key gets 16: the first
		// key is bytes 0 to 15, the second bytes 16 to 31, and the last byte is not sent.
		final int singleKeyLength = referenceKeyData.length / 2;
		final byte[] transmitData = new byte[singleKeyLength + SUBCOMMAND_LENGTH];
		transmitData[0] = 0;
		// For example, SECOND_KEY gives 1 + 3 = 4.
		transmitData[1] = (byte) (keyIndex.getSubCommand() + MASS_STORAGE_KEY_INDEX_OFFSET);

		int writePointer = 2;
		int keyDataLength = referenceKeyData.length / 2;
		if (keyIndex == KeyIndex.FIRST_KEY) {
			System.arraycopy(referenceKeyData, 0, transmitData, writePointer, keyDataLength);
		} else {
			System.arraycopy(referenceKeyData, referenceKeyData.length / 2, transmitData, writePointer, keyDataLength);
		}
		Arrays.fill(referenceKeyData, (byte) 0xFF);
		return transmitData;
	}

	/**
	 * Message layout: the sub-command bytes and key half, then the last 8 bytes of INFO.BIN.
	 */
	private void doKeychange(byte[] keyData) throws JctResourceException, JctProtocolException {
		final byte[] bytesFromInfoBin = getBytesFromInfoBin();

		final byte[] messageData = new byte[keyData.length + bytesFromInfoBin.length];
		System.arraycopy(keyData, 0, messageData, 0, keyData.length);
		System.arraycopy(bytesFromInfoBin, 0, messageData, keyData.length, bytesFromInfoBin.length);

		Command cmd = new CommandGeneral.CommandGeneralBuilder().withCommand(KC_CMD_START_KEYCHANGE).withData(messageData).build();
		final InternalMessage answer = serialPortKeyChanger.sendAndReceive(new KeychangerMessage(cmd), 1_000);

		final Path firmwareFile = massStoragePath.toPath().resolve("firmware.bin");

		// Skips the 4-byte header of the keychanger's answer; only the remaining bytes go into the
		// file.
		byte[] data = Arrays.copyOfRange(answer.toByteArray(), 4, answer.toByteArray().length);
		try {
			Files.write(firmwareFile, data);
		} catch (IOException e) {
			throw new JctResourceException("The firmware file is not writable.", e);
		}
	}

	/**
	 * If INFO.BIN is shorter than 8 bytes, arraycopy throws IndexOutOfBoundsException.
	 */
	private byte[] getBytesFromInfoBin() throws JctResourceException {
		final int returnbytes = 8;
		final byte[] returnData = new byte[returnbytes];

		final Path binFile = Paths.get(massStoragePath.toString(), "INFO.BIN");

		byte[] infoBinData;
		try {
			infoBinData = Files.readAllBytes(binFile);
		} catch (IOException e) {
			throw new JctResourceException(
					"The reference file at " + binFile.toAbsolutePath().toString() + " could not be read.", e);
		}
		System.arraycopy(infoBinData, infoBinData.length - returnbytes, returnData, 0, returnbytes);

		return returnData;
	}
}
