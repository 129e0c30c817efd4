package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Constants and byte rules of the Modbus messages: the EIT (0x2B / MEI 0x0D) object dictionary
 * access, the read-full-array and read-full-OD messages (user-defined function codes), CRC and the
 * length of a frame by transport type.
 */
public class ModbusUtil {

	public enum Direction {
		REQUEST, RESPONSE
	}

	public enum AccessType {
		READ, WRITE
	}

	public static final Byte FUNCTION_CODE_EIT = (byte) 0x2B;
	public static final Byte SUBFUNCTION_EIT = (byte) 0x0D;
	/** User-defined function code: read the whole object dictionary. */
	public static final Byte FUNCTION_CODE_READ_FULL_OD = (byte) 0x41;
	/** User-defined function code: read all subindexes of one object. */
	public static final Byte FUNCTION_CODE_READ_FULL_ARRAY = (byte) 0x42;
	public static final Byte SUBFUNCTION_READ_ALL_START_MESSAGE = (byte) 0x01;
	public static final Byte SUBFUNCTION_READ_ALL_NEXT_MESSAGE = (byte) 0x02;
	/** Exception code of an extended exception, which carries a MEI type and data. */
	public static final Byte EXTENDED_EXCEPTION = (byte) 0xFF;

	private static final int MBAP_LENGTH_END = 6;
	private static final int VCP_HEADER_LENGTH = 4;
	private static final int CRC_LENGTH = 2;
	private static final int EIT_HEADER_LENGTH = 13;
	private static final int READ_FULL_HEADER_LENGTH = 4;
	private static final int EXTENDED_EXCEPTION_HEADER_LENGTH = 5;
	private static final int EXCEPTION_LENGTH = 3;
	private static final int OD_ENTRY_HEADER_LENGTH = 4;
	private static final int MAX_NUMBER_LENGTH = 4;

	private ModbusUtil() {
		throw new AssertionError("Utility class");
	}

	public static byte getHighByte(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static byte getLowByte(int value) {
		return (byte) (value & 0xFF);
	}

	/**
	 * Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) over data[from] to data[toExclusive - 1].
	 *
	 * @return low byte, high byte: the order in which the CRC is sent
	 */
	public static byte[] calculateCRC(Byte[] data, int from, int toExclusive) {
		int crc = 0xFFFF;
		for (int i = from; i < toExclusive; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return new byte[] { getLowByte(crc), getHighByte(crc) };
	}

	/**
	 * The length of the frame that starts the data, or empty while too few bytes are there to
	 * tell.
	 *
	 * @throws JctProtocolException if the frame's function code is not one of these messages
	 */
	public static Optional<Integer> calculateMessageLength(List<Byte> data, TransportType transportType)
			throws JctProtocolException {
		if (transportType == TransportType.TCP_IP) {
			if (data.size() < MBAP_LENGTH_END) {
				return Optional.empty();
			}
			return Optional.of(MBAP_LENGTH_END + unsigned16(data, 4));
		}
		if (transportType == TransportType.RTU_VCP && data.size() >= 2 && data.get(0) == 'N' && data.get(1) == 'T') {
			if (data.size() < VCP_HEADER_LENGTH) {
				return Optional.empty();
			}
			return Optional.of(VCP_HEADER_LENGTH + unsigned16(data, 2));
		}
		return calculateRtuMessageLength(data);
	}

	private static Optional<Integer> calculateRtuMessageLength(List<Byte> data) throws JctProtocolException {
		if (data.size() < 2) {
			return Optional.empty();
		}
		final byte functionCode = data.get(1);
		if ((functionCode & 0x80) != 0) {
			if (data.size() < EXCEPTION_LENGTH) {
				return Optional.empty();
			}
			if (data.get(2).byteValue() != EXTENDED_EXCEPTION.byteValue()) {
				return Optional.of(EXCEPTION_LENGTH + CRC_LENGTH);
			}
			if (data.size() < EXTENDED_EXCEPTION_HEADER_LENGTH) {
				return Optional.empty();
			}
			return Optional.of(EXTENDED_EXCEPTION_HEADER_LENGTH + unsigned16(data, 3) + CRC_LENGTH);
		}
		if (functionCode == FUNCTION_CODE_EIT.byteValue()) {
			if (data.size() < 4) {
				return Optional.empty();
			}
			final int optionalBytes = countOptionalBytes(data.get(3));
			if (data.size() < EIT_HEADER_LENGTH + optionalBytes) {
				return Optional.empty();
			}
			return Optional.of(EIT_HEADER_LENGTH + optionalBytes + unsigned16(data, 11 + optionalBytes) + CRC_LENGTH);
		}
		if (functionCode == FUNCTION_CODE_READ_FULL_OD.byteValue() || functionCode == FUNCTION_CODE_READ_FULL_ARRAY.byteValue()) {
			if (data.size() < READ_FULL_HEADER_LENGTH) {
				return Optional.empty();
			}
			return Optional.of(READ_FULL_HEADER_LENGTH + (data.get(3) & 0xFF) + CRC_LENGTH);
		}
		throw new JctProtocolException(String.format("Unknown Modbus function code 0x%02X", functionCode));
	}

	private static int countOptionalBytes(byte protocolOptions) {
		int count = 0;
		count += (protocolOptions & ModbusMessage.PROTOCOL_CONTROL_COUNTER_BYTE_OPTION) != 0 ? 1 : 0;
		count += (protocolOptions & ModbusMessage.PROTOCOL_CONTROL_NETWORK_ID_OPTION) != 0 ? 1 : 0;
		count += (protocolOptions & ModbusMessage.PROTOCOL_CONTROL_ENCODED_DATA_OPTION) != 0 ? 1 : 0;
		return count;
	}

	private static int unsigned16(List<Byte> data, int position) {
		return ((data.get(position) & 0xFF) << 8) | (data.get(position + 1) & 0xFF);
	}

	/**
	 * Splits the data of a read-full answer into its entries. Each entry is index (high byte
	 * first), subindex, length and that many value bytes, low byte first; up to 4 value bytes are
	 * a number, more are a string.
	 *
	 * @return the entries ordered by index and subindex
	 */
	public static List<OdEntry> parseReadFullOdMessage(Byte[] data) throws JctProtocolException {
		final List<OdEntry> entries = new ArrayList<>();
		int position = 0;
		while (position < data.length) {
			if (position + OD_ENTRY_HEADER_LENGTH > data.length) {
				throw new JctProtocolException("Truncated entry header in read-full answer at byte " + position);
			}
			final int index = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
			final int subIndex = data[position + 2] & 0xFF;
			final int size = data[position + 3] & 0xFF;
			position += OD_ENTRY_HEADER_LENGTH;
			if (position + size > data.length) {
				throw new JctProtocolException(String.format("Truncated value of 0x%04X:%02X in read-full answer", index, subIndex));
			}
			final Byte[] value = Arrays.copyOfRange(data, position, position + size);
			position += size;
			final OdEntry entry = new OdEntry(index, subIndex, size);
			if (size <= MAX_NUMBER_LENGTH) {
				entry.setValue(size == 0 ? 0L : ArrayUtil.byteArrayToLongLowByteFirst(value));
			} else {
				entry.setSValue(Optional.of(new String(ArrayUtil.toPrimitiveByteArray(value), java.nio.charset.StandardCharsets.ISO_8859_1)));
			}
			entries.add(entry);
		}
		entries.sort(Comparator.comparingInt(OdEntry::getIndex).thenComparingInt(OdEntry::getSubIndex));
		return entries;
	}
}
