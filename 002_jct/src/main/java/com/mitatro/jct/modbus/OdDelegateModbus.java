/*
 * Adapts object-dictionary reads and writes to Modbus request and response messages, leaving the
 * actual send-and-receive step to subclasses through `transmit`. Number and string accesses build
 * one request, send it through `manageTransmit` and decode the answer. Domain blocks are split
 * into chunks of at most 240 bytes on write. On read they are fetched in a continued sequence when
 * the device answers with an extended-message length. Arrays are first requested in bulk and, if
 * the device answers with an error, read element by element instead. `transmitLock` is held for
 * every exchange, so a chunked or multi-message sequence is never interleaved with another
 * caller's request.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class OdDelegateModbus extends OdDelegate {
	private final Log logger = LogFactory.getLog(getClass());
	/**
	 * Error payload that `manageTransmit` accepts as an entry holding no data; the answer is
	 * turned into an empty value instead of an exception.
	 */
	private static final Byte[] ABORT_NO_DATA_AVAILABLE = new Byte[] { (byte) 0xCE, (byte) 0x24, (byte) 0x00, (byte) 0x00, (byte) 0x08 };
	private static final String MODBUS_TIMEOUT_ENV_VAR = "MODBUS_TIMEOUT";
	private static final int DEFAULT_TIMEOUT = 3000;

	/**
	 * Taken from the `MODBUS_TIMEOUT` environment variable when it is set, otherwise 3000 ms; it
	 * is passed to every `transmit` call.
	 */
	protected int timeOutMs = DEFAULT_TIMEOUT;
	protected TransportType transportType;
	private int modbusAddress;
	private static final int ANY_LENGTH = 0;
	/**
	 * Largest data payload per message in chunked domain transfers; chunk boundaries and the
	 * switch to the final message both depend on it.
	 */
	private static final int MESSAGE_DATA_SIZE = 240;

	/**
	 * Serializes whole exchanges, including multi-message sequences, across threads using one
	 * delegate.
	 */
	private final Object transmitLock = new Object();

	/**
	 * A non-numeric `MODBUS_TIMEOUT` value makes `Integer.parseInt` throw here, so construction
	 * fails.
	 */
	public OdDelegateModbus(int modbusAddress) {
		String systemPropertyTimeout = System.getenv(MODBUS_TIMEOUT_ENV_VAR);
		if (systemPropertyTimeout != null)
			timeOutMs = Integer.parseInt(systemPropertyTimeout);
		this.modbusAddress = modbusAddress;
	}

	@Override
	public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);

		// Fetches the raw value, then converts it using the data type registered for the entry; an
		// entry with no known type throws.
		long value = readRawNumber(odAddress);

		return DataConverter.rawLongToLong(getEntryDataTypeOrThrow(odAddress), value);
	}
	
	@Override
	public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readFloat(odAddress);
		long value = readRawNumber(odAddress);
		
		return DataConverter.rawLongToFloat(getEntryDataTypeOrThrow(odAddress), value);
	}

	@Override
	public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);

		ModbusMessage transmitMessage = getReadMessage(odAddress);
		ModbusMessage answerMessage = manageTransmit(odAddress, transmitMessage);
		// Answer bytes are assembled low byte first into the returned long.
		return ArrayUtil.byteArrayToLongLowByteFirst(answerMessage.getData());
	}

	@Override
	public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {
		tracer.writeNumber(odAddress, value);
		ModbusMessage transmitMessage = getWriteMessage(odAddress, value);
		manageTransmit(odAddress, transmitMessage);
	}

	@Override
	public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readString(odAddress);
		ModbusMessage transmitMessage = getReadMessage(odAddress);
		ModbusMessage answerMessage = manageTransmit(odAddress, transmitMessage);
		return answerMessage.getDataAsString();
	}

	@Override
	public void writeBytesToDomain(OdAddress odAddress, byte[] block) throws JctProtocolException, JctResourceException {
		tracer.writeDomain(odAddress, block);
		// All chunk messages are built before the lock is taken, so a builder failure sends
		// nothing.
		List<ModbusMessageBuilder> transmitList = generateListOfMessages(odAddress, block);
		synchronized (transmitLock) {
			for (ModbusMessageBuilder modbusMessageBuilder : transmitList) {
				// Chunks go out in order; the first error answer aborts the upload, and chunks
				// already sent are not undone.
				ModbusMessage answerMessage = transmit(modbusMessageBuilder.build(), timeOutMs);
				if (answerMessage.isError())
					throw new JctProtocolException("The write to domain " + odAddress + " returned an error: " + answerMessage);
			}
		}
	}

	@Override
	public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readDomain(odAddress);
		ModbusMessageBuilder messageBuilder = generateDataMessageBuilder(odAddress, ModbusUtil.AccessType.READ);
		// The first domain read uses protocol options 0x20 and counter 0; the same builder is
		// reused for the extended sequence.
		messageBuilder.withProtocolOptions((byte) 0x20);
		messageBuilder.withCounterByte(Optional.of((byte) 0));
		synchronized (transmitLock) {
			ModbusMessage answerMessage = transmit(messageBuilder.build(), timeOutMs);
			// A plain answer returns its data. An answer flagged as an unknown error also returns
			// its data. An error that is not an extended-message error throws. Only the
			// extended-message case falls through to the continued read.
			if (!answerMessage.isError())
				return ArrayUtil.toPrimitiveByteArray(answerMessage.getData());
			else if (answerMessage.isUnknownError())
				return ArrayUtil.toPrimitiveByteArray(answerMessage.getData());
			else if (!answerMessage.isExtendedMessageError())
				throw new JctProtocolException("Unable to read bytes from domain on OD address: " + odAddress.toString());
			// answer message is extended message
			long maxMessageLength = answerMessage.getExtendedMessageLength();

			// Still inside `transmitLock`, so the follow-up requests run directly after the first
			// answer.
			return getExtendedMessage(messageBuilder, maxMessageLength);
		}
	}

	/**
	 * Example with a reported length of 500 and full 240-byte answers. After the first answer,
	 * running=240 and 260 bytes remain, so options stay 0xA0. After the second, running=480 and 20
	 * bytes remain, so `lastMessage` is set and options become 0x20. The third answer brings
	 * running to 500, which ends the loop. Each request carries the next starting address and a
	 * counter that wraps at 256.
	 */
	private byte[] getExtendedMessage(ModbusMessageBuilder messageBuilder, long maxMessageLength) throws JctResourceException, JctProtocolException {
		messageBuilder.withProtocolOptions((byte) 0xA0);
		ArrayList<Byte> answerBytes = new ArrayList<>();
		int runningStartingAddress = 0;
		int counterByte = 0;
		boolean transmissionOpen = true;
		boolean lastMessage = false;

		while (transmissionOpen) {
			ModbusMessage answerMessage = transmit(messageBuilder.build(), timeOutMs);
			if (answerMessage.isError())
				throw new JctProtocolException("The extended domain read returned an error: " + answerMessage);
			answerBytes.addAll(Arrays.asList(answerMessage.getData()));
			runningStartingAddress += answerMessage.getData().length;
			// The loop ends as soon as the collected byte count reaches the reported length, even
			// in the middle of a chunk sequence.
			if (runningStartingAddress >= maxMessageLength) {
				transmissionOpen = false;
				continue;
			}
			messageBuilder.withStartingAddress(runningStartingAddress);
			counterByte = (counterByte + 1) % 256;
			messageBuilder.withCounterByte(Optional.of((byte) counterByte));
			if (lastMessage)
				break;
			if (maxMessageLength - answerBytes.size() <= MESSAGE_DATA_SIZE) {
				lastMessage = true;
				messageBuilder.withProtocolOptions((byte) 0x20);
			}
		}
		return ArrayUtil.toPrimitiveByteArray(answerBytes);
	}

	@Override
	public Long[] readArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		return doReadArray(odAddress, true);
	}
	
	@Override
	public Long[] readRawArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		return doReadArray(odAddress, false);
	}

	/**
	 * Sends the bulk-read start request, then repeats the next-message request until an answer is
	 * an error, which marks the end of the data. An error on the very first answer falls back to
	 * per-element reads. With `interpret`, elements from subindex 1 up are converted through their
	 * entry data type. Subindex 0 is always returned raw.
	 */
	public Long[] doReadArray(OdAddress odAddress, boolean interpret) throws JctProtocolException, JctResourceException {
		tracer.readArray(odAddress);
		List<OdEntry> list = new ArrayList<>();
		ModbusMessageBuilder messageBuilder = getReadArradModbusBuilder(odAddress);
		synchronized (transmitLock) {
			ModbusMessage transmitMessage = messageBuilder.build();
			ModbusMessage answerMessage = transmit(transmitMessage, timeOutMs);
			if (answerMessage.isError())
				return interpret ? readFullArrayManually(odAddress) : readRawArrayManually(odAddress);
			list.addAll(ModbusUtil.parseReadFullOdMessage(answerMessage.getData()));
			do {
				messageBuilder.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_NEXT_MESSAGE);
				answerMessage = transmit(messageBuilder.build(), timeOutMs);
				if (!answerMessage.isError())
					list.addAll(ModbusUtil.parseReadFullOdMessage(answerMessage.getData()));
			} while (!answerMessage.isError());
		}
		if (list.isEmpty())
			throw new JctProtocolException("Zero length array return reading " + odAddress);
		// subindex 0 holds the maximum valid subindex
		ArrayList<Long> valueList = new ArrayList<>();
		// Starts as the last list position and is narrowed to the count reported by subindex 0.
		// Example: 5 parsed entries with entry 0 equal to 3 gives 4 returned values, for
		// subindices 0 to 3.
		long maxSubIndex = list.size() - 1; // initialize
		for (int i = 0; i <= maxSubIndex; i++) {
			Optional<Long> optionalLong = list.get(i).getlValue();
			// An entry with no numeric value means the array holds strings, which this method
			// rejects.
			if (!optionalLong.isPresent())
				throw new JctProtocolException("The array at " + odAddress.toString() + " is a string, not a normal number array.");
			long value = optionalLong.get();
			if(i == 0) {
				// Subindex 0 must name a position that exists in the parsed list, otherwise
				// indexing later elements would run past the end.
				if(value < 0L || value >= list.size())
					throw new JctProtocolException(String.format("Invalid maximum subindex reported: %d (list.size=%d)", value, list.size()));
				maxSubIndex = value;
			}
			else if(interpret) {
				OdAddress entryAddress = new OdAddress(odAddress.getIndex(), i);
				value = DataConverter.rawLongToLong(getEntryDataTypeOrThrow(entryAddress), value);
			}
			valueList.add(value);
		}
		return valueList.toArray(new Long[] {});
	}

	public int getTimeOutMs() {
		return timeOutMs;
	}

	public void setTimeOutMs(int timeOutMs) {
		this.timeOutMs = timeOutMs;
	}

	/**
	 * Sends one request and returns the device's answer within `timeOut` ms; callers in this class
	 * already hold `transmitLock`.
	 */
	protected abstract ModbusMessage transmit(ModbusMessage transmitMessage, int timeOut) throws JctResourceException, JctProtocolException;

	protected ModbusMessage getWriteMessage(OdAddress odAddress, long value) throws JctProtocolException {
		// The byte length comes from the entry's data type, so the value is serialized to exactly
		// that many bytes.
		int length = getEntryDataTypeOrThrow(odAddress).getLength().getLength();
		byte[] data = ArrayUtil.longToByteArray(value, length);

		ModbusMessageBuilder messageBuilder = ModbusMessageBuilder.modbusMessage()
				.withAccess(ModbusUtil.AccessType.WRITE)
				.withIndex(odAddress.getIndex())
				.withSubIndex(odAddress.getSubIndex())
				.withAddress(modbusAddress)
				.withTransportType(transportType)
				.withNumberOfDataAvailable(length)
				.withData(data);

		return messageBuilder.build();
	}

	/**
	 * Bulk array request: only the index is set, with an empty payload; the sub-function selects
	 * start versus next message.
	 */
	protected ModbusMessageBuilder getReadArradModbusBuilder(OdAddress odAddress) throws JctProtocolException {
		return ModbusMessageBuilder.modbusMessage()
				.withFunctionCode(ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY)
				.withTransportType(transportType)
				.withAddress(modbusAddress)
				.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_START_MESSAGE)
				.withIndex(odAddress.getIndex())
				.withData(new Byte[] {});
	}

	/**
	 * Reads an array entry by entry: subindex 0 holds the maximum subindex,
	 * followed by one read per element.
	 *
	 * @param odAddress OdAddress of the data
	 * @return array holding the data
	 * @throws JctProtocolException if an error occurs
	 * @throws JctResourceException if an error occurs
	 */
	protected Long[] readFullArrayManually(OdAddress odAddress)	throws JctProtocolException, JctResourceException {
		List<OdEntry> list = new ArrayList<>();
		// Subindex 0 is read first, and its value bounds the per-element loop; a value of 0
		// returns a single-element array.
		long maxSubinex = readNumber(odAddress);
		// Add the new object to the list
		OdEntry first = new OdEntry(odAddress.getIndex(), 0, 1);
		first.setValue(maxSubinex);
		list.add(first);
		for (int i = 1; i <= maxSubinex; i++) {
			OdEntry tmp = new OdEntry(odAddress.getIndex(), i, 4);
			long value = readNumber(new OdAddress(odAddress.getIndex(), i));
			tmp.setValue(value);
			list.add(tmp);
		}
		Long[] valueList = new Long[list.size()];
		for (int i = 0; i < list.size(); i++) {
			valueList[i] = list.get(i).getlValue().orElse(0L);
		}
		return valueList;
	}

	/**
	 * Example: a 500-byte block gives ceil(500/240)=3 messages covering [0,240), [240,480) and
	 * [480,500) with counters 0, 1 and 2. The last carries options 0x21 and the others 0xA1. An
	 * empty block yields an empty list.
	 */
	protected List<ModbusMessageBuilder> generateListOfMessages(OdAddress odAddress, byte[] block) throws JctProtocolException {
		List<ModbusMessageBuilder> tmpList = new ArrayList<>();
		int endPointer = 0;
		int transactionNumber = 0;
		int startPointer;
		int transmitsPerBlock = (int) Math.ceil(block.length / 240.);
		for (; transactionNumber < transmitsPerBlock; transactionNumber++) {
			startPointer = endPointer;
			endPointer = Math.min(startPointer + MESSAGE_DATA_SIZE, block.length);

			ModbusMessageBuilder dataMessageBuilder = null;
			try {
				dataMessageBuilder = generateDataMessageBuilder(odAddress, ModbusUtil.AccessType.WRITE);
			} catch (JctProtocolException e) {
				throw new JctUncheckedException("The generation of the modbus messages for uploading a data block threw an exception.", e);
			}

			dataMessageBuilder.withData(Arrays.copyOfRange(block, startPointer, endPointer));
			// The counter keeps only the low eight bits, so it wraps after 255 messages.
			dataMessageBuilder.withCounterByte(Optional.of((byte) (transactionNumber & 0xff)));
			dataMessageBuilder.withNumberOfDataAvailable(endPointer - startPointer);
			dataMessageBuilder.withStartingAddress(startPointer);
			if (transactionNumber == transmitsPerBlock - 1)
				dataMessageBuilder.withProtocolOptions((byte) 0x21);
			else
				dataMessageBuilder.withProtocolOptions((byte) 0xA1);
			tmpList.add(dataMessageBuilder);
		}
		return tmpList;
	}

	/**
	 * Same per-element approach as `readFullArrayManually`, but every value, including subindex 0,
	 * stays raw.
	 */
	private Long[] readRawArrayManually(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		long maxSubIndex = readRawNumber(odAddress);
		List<Long> values = new ArrayList<>();
		values.add(maxSubIndex);
		for (int i = 1; i <= maxSubIndex; i++)
			values.add(readRawNumber(new OdAddress(odAddress.getIndex(), i)));
		return values.toArray(new Long[] {});
	}

	/**
	 * Requests the entry with a data length of 0, leaving the device to supply whatever length the
	 * entry has.
	 */
	private ModbusMessage getReadMessage(OdAddress odAddress) throws JctProtocolException {
		ModbusMessageBuilder messageBuilder = ModbusMessageBuilder.modbusMessage()
				.withAccess(ModbusUtil.AccessType.READ)
				.withIndex(odAddress.getIndex())
				.withSubIndex(odAddress.getSubIndex())
				.withAddress(modbusAddress)
				.withTransportType(transportType)
				.withNumberOfDataAvailable(ANY_LENGTH);

		return messageBuilder.build();
	}

	/**
	 * Trace listeners are notified of request and answer inside the lock, so their order matches
	 * the wire. The error check runs after the lock is released.
	 */
	private ModbusMessage manageTransmit(OdAddress odAddress, ModbusMessage transmitMessage)
			throws JctResourceException, JctProtocolException {
		ModbusMessage answerMessage;
		synchronized (transmitLock) {
			Logging.notifyTraceListener(transmitMessage.toString(), false);
			answerMessage = transmit(transmitMessage, timeOutMs);
			Logging.notifyTraceListener(answerMessage.toString(), true);
		}
		if (answerMessage.isError()) {
			// Only this exact error payload is accepted as an empty result, for example an empty
			// string from `readString`; any other error throws with its data bytes.
			if (Arrays.equals(answerMessage.getData(), ABORT_NO_DATA_AVAILABLE)) {
				logger.debug(odAddress.toString() + " does not contain any data, return empty string");
				answerMessage.setData(new byte[0]);
				return answerMessage;
			} else
				throw new JctProtocolException("The access to " + odAddress.toString() + " returned an error: " + answerMessage + "databytes: " + Arrays.toString(answerMessage.getData()));
		}
		return answerMessage;
	}

	/**
	 * Common base for domain transfers; callers add data, counter, starting address and protocol
	 * options.
	 */
	private ModbusMessageBuilder generateDataMessageBuilder(OdAddress odAddress, ModbusUtil.AccessType accessType) throws JctProtocolException {
		return ModbusMessageBuilder.modbusMessage()
				.withAccess(accessType)
				.withMeiType(ModbusUtil.SUBFUNCTION_EIT)
				.withTransportType(transportType)
				.withAddress(modbusAddress)
				.withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
				.withIndex(odAddress.getIndex())
				.withSubIndex(odAddress.getSubIndex());
	}
}
