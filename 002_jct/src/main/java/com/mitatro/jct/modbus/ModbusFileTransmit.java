/*
 * Builds the Modbus messages for sending a file to the device's flash, all using FUNCTION_CODE_EIT
 * and SUBFUNCTION_EIT with node ID 1. getMessageBuilders splits the payload into 1024-byte blocks
 * and each block into chunks of at most 240 bytes. Each chunk carries a per-block counter, a
 * starting address relative to its block and an options byte that says whether more chunks follow.
 * The other methods each return one control message: delete flash, prepare flash and
 * write-to-flash commands to 0x1F51 subindex 2, a status read from 0x1F57, and a restart command
 * to 0x2800. A JctProtocolException thrown by the builder is rethrown as JctUncheckedException.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ModbusFileTransmit {

	private static final byte[] EMPTY_DATA = {};

	private static final byte[] DOMAIN_WRITE_TO_FLASH_CMD = {0x12};

	private static final int OD_DOMAIN_CONTROL = 0x1F51;

	private static final int OD_DOMAIN_STATUS = 0x1F57;

	private static final int STARTING_ADDRESS_0 = 0x0000;

	private static final int DEFAULT_NODE_ID = 1;

	private static final int OD_DOMAIN_NANOJ_SUBINDEX = 2;

	private static final int OD_DOMAIN_INDEX = 0x1F50;

	/**
	 * longToByteArray sends this as a 4-byte value in the restart message.
	 */
	private static final long BOOT_COMMAND = 0x746F6F62L;

	private static final int MAX_BLOCK_SIZE = 1024;

	private static final int MESSAGE_DATA_SIZE = 240;

	/**
	 * ceil(1024 / 240) = ceil(4.27) = 5, so five chunks are enough to cover a full block (four of
	 * 240 bytes and one of 64).
	 */
	private static final int TRANSMITS_PER_BLOCK = (int) Math.ceil((double)MAX_BLOCK_SIZE / MESSAGE_DATA_SIZE);


	/**
	 * An empty array gives zero blocks and so an empty list. Each inner list holds the chunks of
	 * one block, in order.
	 */
	public List<List<ModbusMessageBuilder>> getMessageBuilders(byte[] data) throws JctProtocolException {
		int numberOfBlocks = (int) Math.ceil((double) data.length / MAX_BLOCK_SIZE); //If the data does not fill the last block, a partially filled block is sent.
		int startPointer = 0;
		int endPointer = 0;
		List<List<ModbusMessageBuilder>> retList = new ArrayList<List<ModbusMessageBuilder>>();

		for (int blockNumber = 0; blockNumber < numberOfBlocks; blockNumber++) {
			List<ModbusMessageBuilder> tmpList = new ArrayList<>();
			retList.add(tmpList);
			startPointer = blockNumber * MAX_BLOCK_SIZE;
			endPointer = startPointer + MESSAGE_DATA_SIZE;
			endPointer = Math.min(startPointer + MESSAGE_DATA_SIZE, data.length);
			if (endPointer >= data.length) {
				endPointer = data.length;
			}
			// For a 2500-byte payload, block 0 splits into 0-240, 240-480, 480-720, 720-960 and
			// 960-1024. Block 2 splits into 2048-2288 and 2288-2500.
			for (int transactionNumber = 0; transactionNumber < TRANSMITS_PER_BLOCK; transactionNumber++) {
				ModbusMessageBuilder dataMessageBuilder = generateDataMessageBuilder();
				dataMessageBuilder.withData(Arrays.copyOfRange(data, startPointer, endPointer));
				// The counter is the chunk's position in its block (0 to 4) and starts again at 0
				// for each block.
				dataMessageBuilder.withCounterByte(Optional.of((byte) (transactionNumber & 0xFF)));
				dataMessageBuilder.withNumberOfDataAvailable(endPointer - startPointer);
				// The address is relative to the block: for example, start 2288 gives 2288 % 1024
				// = 240.
				dataMessageBuilder.withStartingAddress(startPointer % MAX_BLOCK_SIZE);
				// A chunk is marked as not the last one only if it ends before both the block
				// boundary and the end of the data. A chunk ending at 1024 or at data.length
				// closes the block.
				if (endPointer < MAX_BLOCK_SIZE * (blockNumber + 1) && endPointer < data.length) {
					dataMessageBuilder.withProtocolOptions((byte) 0xA1); //More data follows in this block
					tmpList.add(dataMessageBuilder);
				} else {
					dataMessageBuilder.withProtocolOptions((byte) 0x21); //Last message of this block
					tmpList.add(dataMessageBuilder);
					// The loop stops once the closing chunk is added, so it uses all five passes
					// only for a full 1024-byte block.
					break;
				}
				startPointer = endPointer;
				endPointer = startPointer + MESSAGE_DATA_SIZE;
				// The end is capped at both the block boundary and data.length, so the chunk from
				// 960 is cut to 1024 rather than 1200.
				endPointer = Math.min(endPointer, Math.min(MAX_BLOCK_SIZE * (blockNumber + 1), data.length)); //Make sure we won't go over the block size border and never over data.length.
				if (endPointer >= data.length) {
					endPointer = data.length;
				}
			}


		}
		return retList;
	}

	/**
	 * Writes the single byte 0x10 to 0x1F51 subindex 2.
	 */
	ModbusMessageBuilder getDeleteFlashMessageBuilder() {
		ModbusMessageBuilder writeDataMessageBuilder = null;
		try {
			writeDataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.WRITE)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(OD_DOMAIN_CONTROL)
					.withSubIndex(OD_DOMAIN_NANOJ_SUBINDEX)
					.withNodeId(DEFAULT_NODE_ID)
					.withStartingAddress(STARTING_ADDRESS_0)
					.withData(new byte[] {0x10})//Delete flash
					.withNumberOfDataAvailable(1);

		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"delete flash\" modbus message generated an exception.", e);
		}
		return writeDataMessageBuilder;
	}

	/**
	 * Only the longToByteArray call is outside the try, so a checked JctProtocolException from
	 * this method can only come from it.
	 */
	ModbusMessageBuilder getRestartControllerMessageBuilder() throws JctProtocolException {
		byte[] data = ArrayUtil.longToByteArray(BOOT_COMMAND, 4);
		ModbusMessageBuilder writeDataMessageBuilder = null;
		try {
			writeDataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.WRITE)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(0x2800)
					.withSubIndex(1)
					.withNodeId(DEFAULT_NODE_ID)
					.withStartingAddress(STARTING_ADDRESS_0)
					.withData(data)
					.withNumberOfDataAvailable(data.length);

		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"restart controller\" modbus message generated an exception.", e);
		}
		return writeDataMessageBuilder;
	}

	/**
	 * Same target as the delete flash message, but the data byte is 0x11.
	 */
	ModbusMessageBuilder getPrepareFlashMessage() {
		ModbusMessageBuilder writeDataMessageBuilder = null;
		try {
			writeDataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.WRITE)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(OD_DOMAIN_CONTROL)
					.withSubIndex(OD_DOMAIN_NANOJ_SUBINDEX)
					.withNodeId(DEFAULT_NODE_ID)
					.withStartingAddress(STARTING_ADDRESS_0)
					.withData(new byte[] {0x11})//Prepare flash
					.withNumberOfDataAvailable(1);

		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"prepare flash\" modbus message generated an exception.", e);
		}
		return writeDataMessageBuilder;
	}

	/**
	 * Sends the one-byte DOMAIN_WRITE_TO_FLASH_CMD (0x12) to the same control object, with the
	 * length taken from the array.
	 */
	public ModbusMessageBuilder getWriteDataToFlashMessage() {
		ModbusMessageBuilder writeDataMessageBuilder = null;
		try {
			writeDataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.WRITE)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(OD_DOMAIN_CONTROL)
					.withSubIndex(OD_DOMAIN_NANOJ_SUBINDEX)
					.withNodeId(DEFAULT_NODE_ID)
					.withStartingAddress(STARTING_ADDRESS_0)
					.withData(DOMAIN_WRITE_TO_FLASH_CMD)
					.withNumberOfDataAvailable(DOMAIN_WRITE_TO_FLASH_CMD.length);

		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"write data to flash\" modbus message generated an exception.", e);
		}
		return writeDataMessageBuilder;
	}

	/**
	 * Sets only the fields every chunk shares (index 0x1F50, subindex 2). getMessageBuilders adds
	 * the data, counter, length, address and options.
	 */
	private ModbusMessageBuilder generateDataMessageBuilder() {
		ModbusMessageBuilder dataMessageBuilder = null;
		try {
			dataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.WRITE)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(OD_DOMAIN_INDEX)
					.withSubIndex(OD_DOMAIN_NANOJ_SUBINDEX)
					.withNodeId(DEFAULT_NODE_ID);
		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"data\" modbus message generated an exception.", e);
		}

		return dataMessageBuilder;
	}

	/**
	 * This is a READ with EMPTY_DATA, and unlike the write messages it sets no data count.
	 */
	public ModbusMessageBuilder getReadFlashStatusMessage() {
		ModbusMessageBuilder writeDataMessageBuilder = null;
		try {
			writeDataMessageBuilder =
					ModbusMessageBuilder
					.modbusMessage()
					.withAccess(ModbusUtil.AccessType.READ)
					.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
					.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
					.withIndex(OD_DOMAIN_STATUS)
					.withSubIndex(OD_DOMAIN_NANOJ_SUBINDEX)
					.withNodeId(DEFAULT_NODE_ID)
					.withStartingAddress(STARTING_ADDRESS_0)
					.withData(EMPTY_DATA);

		} catch (JctProtocolException e) {
			throw new JctUncheckedException("The generation of the \"read flash status\" modbus message generated an exception.", e);
		}
		return writeDataMessageBuilder;
	}

}
