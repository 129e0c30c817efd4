/*
 * Frames data for the keychanger as 'N', 'T', a 16-bit big-endian payload length, then the
 * payload; a 3-byte payload becomes 'N','T',0x00,0x03 plus 3 bytes. A command is framed each time
 * toByteArray is called. Plain data is either framed once in the constructor or kept as given when
 * it already holds a received frame.
 */
package com.mitatro.jct.bootloader.keychange;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;

import java.util.Arrays;

public class KeychangerMessage implements InternalMessage {
	private static final int MITATRO_HEADER_SIZE = 4;
	private static final int MITATRO_HEADER_END_POSITION = 4;

	private enum DataType {
		COMMAND, PLAIN_DATA
	}

	/**
	 * Only blCommand or plainData is set, depending on dataType.
	 */
	private Command blCommand;
	private byte[] plainData;

	private DataType dataType;

	public KeychangerMessage(Command blCommand) {
		this.blCommand = blCommand;
		dataType = DataType.COMMAND;
	}

	/**
	 * Received frames arrive here with addHeader false because they already start with their
	 * header. Answers forwarded from the bootloader use true.
	 */
	public KeychangerMessage(byte[] plainData, boolean addHeader) {
		dataType = DataType.PLAIN_DATA;
		if (addHeader) {
			this.plainData = new byte[plainData.length + MITATRO_HEADER_SIZE];
			this.plainData[0] = 'N';
			this.plainData[1] = 'T';
			this.plainData[2] = (byte) ((plainData.length & 0xFF00) >> 8);
			this.plainData[3] = (byte) (plainData.length & 0x00FF);
			System.arraycopy(plainData, 0, this.plainData, MITATRO_HEADER_END_POSITION, plainData.length);

		} else {
			this.plainData = Arrays.copyOf(plainData, plainData.length);
		}
	}

	@Override
	public byte[] toByteArray() throws JctProtocolException, JctResourceException {
		// Framing happens at each call, so asArray runs, and may throw, each time.
		if (dataType == DataType.COMMAND) {
			final byte[] allData = blCommand.asArray();
			final byte[] dataWithHeader = new byte[allData.length + MITATRO_HEADER_SIZE];
			dataWithHeader[0] = 'N';
			dataWithHeader[1] = 'T';
			dataWithHeader[2] = (byte) ((allData.length & 0xFF00) >> 8);
			dataWithHeader[3] = (byte) (allData.length & 0x00FF);
			System.arraycopy(allData, 0, dataWithHeader, MITATRO_HEADER_END_POSITION, allData.length);
			return dataWithHeader;
		} else {
			// Returns a copy, so changes to the result never reach the stored bytes.
			final byte[] dataWithHeader = new byte[plainData.length];
			System.arraycopy(plainData, 0, dataWithHeader, 0, plainData.length);
			return dataWithHeader;
		}
	}
}
