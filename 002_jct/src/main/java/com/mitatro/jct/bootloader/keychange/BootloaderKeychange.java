/*
 * Sends key-selection and data-encryption requests to a keychanger over the serial port held in
 * serialPortKeyChanger, which subclasses also use for their own changeKey exchanges. Each request
 * is a command wrapped in a KeychangerMessage. Each answer goes through checkErrorOrThrow, which
 * skips an optional 4-byte header starting with 'N', reads a 16-bit header length and compares the
 * 4 bytes after it with "FAIL". encryptData prefixes the data with one 16-byte key from a
 * reference key file and retries at two levels. It then splits the answer into a salt and the
 * encrypted bytes.
 */
package com.mitatro.jct.bootloader.keychange;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.firmwaregenerator.FirmwareGeneratorUtil;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.SerialPortInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BootloaderKeychange {

	/**
	 * Number of full passes in encryptData; each pass calls getAnswer, which may itself send up to
	 * 5 times, so one call can send the command up to 25 times.
	 */
	private static final int MAX_RETRIES = 5;
	/** The number of the last salt byte (exclusive) */
	private static final int SALT_END_POSITION = 32;
	/**
	 * The number of the first salt byte of the encrypted answer
	 */
	private static final int SALT_START_POSITION = 16;

	/**
	 * Bytes per key in the reference key file; key n occupies bytes 16*n to 16*n+15.
	 */
	private static final int KEY_SIZE = 16;

	/**
	 * Sub-commands are two bytes at the start of the data, high byte first.
	 */
	protected static final int SUBCOMMAND_LENGTH = 2;

	/**
	 * The command code of the select bootloader key Command.
	 */
	protected static final int KC_CMD_SELECT_KEY = 0xC8BA;

	/**
	 * The command code of the start-keychange command wrapped in the
	 * start-keychange command of the bootloader.
	 */
	protected static final int KC_CMD_START_KEYCHANGE = 0x6329;

	/**
	 * The command code of the answer echoed by the bootloader to indicate that
	 * the key has been changed successfully.
	 */
	protected static final int KC_CMD_KEYCHANGE_SUCCESS = 0x6F28;

	/** The header length of a USB-message from a handled device */
	protected static final int USB_HEADER_SIZE = 4;

	/**
	 * Protected so the subclasses can send their own keychange exchanges over the same port.
	 */
	protected SerialPortInterface serialPortKeyChanger;
	
	private final Log logger = LogFactory.getLog(getClass());

	public BootloaderKeychange(SerialPortInterface serialPortKeyChanger) {
		this.serialPortKeyChanger = serialPortKeyChanger;
	}

	/**
	 * Only the low 16 bits of keyNumber are sent, big-endian: 0x0102 gives {0x01, 0x02}. The
	 * request is sent once with no retry, and a FAIL answer throws JctProtocolException.
	 */
	public void selectKey(int keyNumber) throws JctResourceException, JctProtocolException {
		byte[] data = new byte[SUBCOMMAND_LENGTH];
		data[0] = (byte) ((keyNumber & 0xff00) >> 8);
		data[1] = (byte) (keyNumber & 0x00ff);

		final Command selectKeyCommand = new CommandGeneral.CommandGeneralBuilder().withCommand(CommandType.SET_KEY.getId())
				.withData(data).build();

		final InternalMessage answer = serialPortKeyChanger.sendAndReceive(new KeychangerMessage(selectKeyCommand), 1_000);
		checkErrorOrThrow(answer.toByteArray());
	}

	/**
	 * Each subclass decides how the reference key reaches the device and which key slots change.
	 */
	public abstract void changeKey(File referenceKeyFile, KeyIndex keyIndex) throws JctResourceException, JctProtocolException;

	public EncrypdetBlock encryptData(byte[] data, File referenceKeyFilePath, int keyNumber)
			throws JctResourceException, JctProtocolException, IOException {
		return encryptData(data, referenceKeyFilePath, keyNumber, false);
	}

	public EncrypdetBlock encryptUsbData(byte[] data, File referenceKeyFilePath, int keyNumber)
			throws JctResourceException, JctProtocolException, IOException {
		return encryptData(data, referenceKeyFilePath, keyNumber, true);
	}

	/**
	 * The payload is the selected 16-byte key followed by the caller's data. The answer is split
	 * into the salt and everything after the answer's header.
	 */
	private EncrypdetBlock encryptData(byte[] data, File referenceKeyFilePath, int keyNumber, boolean massStorage)
			throws IOException, JctResourceException, JctProtocolException {
		final byte[] fullKey = FirmwareGeneratorUtil.loadBinaryFile(referenceKeyFilePath);

		// Extract the selected key from the reference key file
		final byte[] singleKey = extractKey(fullKey, keyNumber);

		final byte[] allData = new byte[data.length + singleKey.length];
		System.arraycopy(singleKey, 0, allData, 0, singleKey.length);
		System.arraycopy(data, 0, allData, singleKey.length, data.length);

		// The two public entry points differ only in this header version: 0x100 for mass storage,
		// 0x200 otherwise.
		final int headerVersion = massStorage ? 0x100 : 0x200;
		
		final Command cmd = new CommandGeneral.CommandGeneralBuilder().withCommand(CommandType.ENCRYPT_DATA.getId()).withData(allData).withHeaderVersion(headerVersion).build();

		// A failed send or a FAIL answer sets byteArray to null, so the loop repeats until a clean
		// answer arrives or all 5 passes are used up.
		int globalRetries = MAX_RETRIES;
		byte[] byteArray = null;
		do {
			try {
				globalRetries --;
				
				byteArray = getAnswer(5, cmd);
				
				checkErrorOrThrow(byteArray);

			} catch (JctResourceException | JctProtocolException e) {
				byteArray = null;
				logger.error("Data from keychange is currupted, retries left: " + globalRetries);
			}
		} while (globalRetries > 0 && byteArray == null);
		
		if( byteArray == null ) {
			throw new JctProtocolException("Data from keychange is currupted");
		}

		// An answer starting with 'N' still carries the 4-byte framing header, so every position
		// shifts by 4. The salt is then taken from index 20 up to 36 exclusive.
		final int offset = (byteArray[0] == 'N'? USB_HEADER_SIZE : 0);

		final byte[] saltData = Arrays.copyOfRange(byteArray, SALT_START_POSITION + offset,
				SALT_END_POSITION + offset);
		
		// The two bytes after the framing header give the header length, and the encrypted part
		// runs from there to the end. For example, a framed answer with header length 0x0020
		// yields encrypted data from index 36.
		final int headerLength = get16BitIntFromByteArray(0 + offset, byteArray);
		final int start = offset + headerLength;
		final byte[] aesData = Arrays.copyOfRange(byteArray, start, byteArray.length);
		return new EncrypdetBlock(saltData, aesData);
	}
	
	/**
	 * retries counts only failed sends, and a successful send returns at once. After the fifth
	 * failure retries reaches 0 and JctResourceException is thrown.
	 */
	private byte[] getAnswer(int retries, Command cmd) throws JctResourceException, JctProtocolException {
		InternalMessage answer = null;
		
		do {
			try {
				answer = serialPortKeyChanger.sendAndReceive(new KeychangerMessage(cmd), 1_000);
			} catch (JctResourceException | JctProtocolException e) {
				answer = null;
				retries --;
				logger.debug("Keychange error, retries left: " + retries);
			}
			
		} while(retries > 0 && answer == null);
		
		if(retries == 0 || answer == null) {
			throw new JctResourceException("The number of 5 was not enough to sync with the keychanger.");
		}
		
		return answer.toByteArray();
	}

	/**
	 * Checks the Bootloader's keychange answer for an error message.
	 *
	 * @param data the data received from the Bootloader.
	 * @throws JctProtocolException if the answer is too short or contains FAIL.
	 */
	protected void checkErrorOrThrow(byte[] data) throws JctProtocolException {
		// Uses the same 'N' header detection as encryptData. The status is the 4 bytes starting
		// where the header length points.
		final int offset = (data[0] == 'N'? USB_HEADER_SIZE : 0);
		int start = offset + get16BitIntFromByteArray(0 + offset, data);
		int end = start + 4;
		
		
		// Package is shorter than expected 
		if( start > data.length ) {
			throw new JctProtocolException("Data from keychange is currupted.");
		}
		
		// If fewer than 4 bytes remain after start, copyOfRange pads with zero bytes, which never
		// equal "FAIL".
		byte[] answer = Arrays.copyOfRange(data, start, end);
		if (new String(answer, StandardCharsets.US_ASCII).equals("FAIL")) {
			throw new JctProtocolException("The answer was FAIL.");
		}
	}
	
	/**
	 * Reads an unsigned big-endian 16-bit value: bytes 0x01, 0x20 give 288. Both pos and pos+1
	 * must lie inside the array.
	 */
	protected int get16BitIntFromByteArray(int pos, byte[] data) {
		int value = (data[pos] & 0xff) << 8;
		value += (data[pos + 1] & 0xff);
		return value;
	}
	
	/**
	 * For keyNumber 2 this copies bytes 32 to 47. A file too short for the requested key throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] extractKey(byte[] allKeys, int keyNumber) {
		final byte[] singleKey = new byte[KEY_SIZE];
		final int startPosition = KEY_SIZE * keyNumber;
		final int endPosition = KEY_SIZE * keyNumber + KEY_SIZE;
		for( int i = startPosition, counter = 0; i < endPosition; i++, counter++) {
			singleKey[counter] = allKeys[i];
		}
		return singleKey;
	}
}
