/*
 * Unit checks of ModbusUtil and ModbusMessage that need no device. They cover the CRC, frame
 * lengths worked out from partial buffers for each transport, RTU decoding with the CRC check, and
 * splitting a read-full answer into OdEntry values. eitRead builds the one EIT read message that
 * several tests encode.
 */
package com.mitatro.jct.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ModbusUtilTest {

	/**
	 * Each int is cut to its low 8 bits, so 0xAB becomes the byte -85.
	 */
	private static List<Byte> bytes(int... values) {
		Byte[] result = new Byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return Arrays.asList(result);
	}

	/**
	 * EIT read at address 5 for 0x6040:00 with two data bytes 0x34, 0x12. Read low byte first
	 * these give 0x1234, which the round-trip test checks.
	 */
	private static ModbusMessage eitRead(TransportType transportType) throws JctProtocolException {
		return ModbusMessageBuilder.modbusMessage().withFunctionCode(ModbusUtil.FUNCTION_CODE_EIT)
				.withMeiType(ModbusUtil.SUBFUNCTION_EIT).withAccess(ModbusUtil.AccessType.READ).withAddress(5)
				.withIndex(0x6040).withSubIndex(0).withNumberOfDataAvailable(2).withData(new byte[] { 0x34, 0x12 })
				.withTransportType(transportType).build();
	}

	@Test
	void crcIsModbusCrc16LowByteFirst() {
		Byte[] frame = ArrayUtil.toObjectByteArray(new byte[] { 0x7F, 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A });
		// The range starts at index 1, so the leading 0x7F is left out of the sum. The two result
		// bytes come low byte first.
		assertArrayEquals(new byte[] { (byte) 0xC5, (byte) 0xCD }, ModbusUtil.calculateCRC(frame, 1, frame.length));
	}

	@Test
	void lengthOfEveryFrameTheMessageWritesIsItsOwnLength() throws JctProtocolException {
		for (TransportType transportType : new TransportType[] { TransportType.TCP_IP, TransportType.RTU_SERIAL,
				TransportType.RTU_VCP }) {
			byte[] frame = eitRead(transportType).toByteArray();
			List<Byte> data = Arrays.asList(ArrayUtil.toObjectByteArray(frame));
			// A complete frame must report exactly its own length for each transport.
			assertEquals(Optional.of(frame.length), ModbusUtil.calculateMessageLength(data, transportType), transportType.name());
			// Three bytes are too few to know the length, so the result is empty instead of an
			// error.
			assertEquals(Optional.empty(), ModbusUtil.calculateMessageLength(data.subList(0, 3), transportType));
		}
	}

	@Test
	void rtuLengthFollowsOptionalBytesExceptionsAndReadFullFrames() throws JctProtocolException {
		// EIT answer with counter byte (0x20): 13 header + 1 optional + 1 data + 2 CRC
		assertEquals(Optional.of(17), ModbusUtil.calculateMessageLength(
				bytes(1, 0x2B, 0x0D, 0x20, 0, 7, 1, 0x60, 0x40, 0, 0, 0, 0, 1), TransportType.RTU_SERIAL));
		// 0xAB has the high bit set, as in a Modbus exception answer: address, function, one code
		// byte and 2 CRC bytes make 5.
		assertEquals(Optional.of(5), ModbusUtil.calculateMessageLength(bytes(1, 0xAB, 0x02), TransportType.RTU_SERIAL));
		// After 0xFF the next two bytes are a length, high byte first: 5 + 0x0105 + 2 = 5 + 261 +
		// 2 = 268.
		assertEquals(Optional.of(5 + 0x0105 + 2),
				ModbusUtil.calculateMessageLength(bytes(1, 0xAB, 0xFF, 0x01, 0x05), TransportType.RTU_SERIAL));
		// Only one of the two length bytes has arrived, so the result is still empty.
		assertEquals(Optional.empty(), ModbusUtil.calculateMessageLength(bytes(1, 0xAB, 0xFF, 0x01), TransportType.RTU_SERIAL));
		// For function 0x42 the byte at index 3 is the data count: 4 + 9 + 2 = 15.
		assertEquals(Optional.of(4 + 9 + 2), ModbusUtil.calculateMessageLength(bytes(1, 0x42, 0x01, 9), TransportType.RTU_SERIAL));
		// Two bytes with function 0x03 raise JctProtocolException rather than returning empty.
		assertThrows(JctProtocolException.class, () -> ModbusUtil.calculateMessageLength(bytes(1, 0x03), TransportType.RTU_SERIAL));
	}

	@Test
	void rtuFrameSurvivesRoundTripWithCrcCheck() throws JctProtocolException {
		byte[] frame = eitRead(TransportType.RTU_VCP).toByteArray();
		ModbusMessage decoded = new ModbusMessage(frame, ModbusUtil.Direction.RESPONSE, TransportType.RTU_VCP);
		assertEquals(0x6040, decoded.getIndex());
		assertEquals(0x1234, ArrayUtil.byteArrayToLongLowByteFirst(decoded.getData()));
		// Flipping one bit of the last CRC byte must make decoding fail.
		frame[frame.length - 1] ^= 0x01;
		assertThrows(JctProtocolException.class, () -> new ModbusMessage(frame, ModbusUtil.Direction.RESPONSE, TransportType.RTU_VCP));
	}

	@Test
	void readFullAnswerIsSplitIntoEntriesInSubindexOrder() throws JctProtocolException {
		// Three records, each with a two-byte prefix, a subindex, a length and the payload:
		// subindex 2 with 0x34 0x12, subindex 0 with 2, and subindex 1 with "hello". The result
		// comes back sorted by subindex.
		Byte[] data = bytes(0x20, 0x00, 2, 2, 0x34, 0x12, 0x20, 0x00, 0, 1, 2, 0x20, 0x00, 1, 5, 'h', 'e', 'l', 'l', 'o')
				.toArray(new Byte[0]);
		List<OdEntry> entries = ModbusUtil.parseReadFullOdMessage(data);
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(entries.get(0).getSubIndex(), entries.get(1).getSubIndex(),
				entries.get(2).getSubIndex()));
		assertEquals(Optional.of(2L), entries.get(0).getlValue());
		assertEquals(Optional.of("hello"), entries.get(1).getSValue());
		assertEquals(Optional.of(0x1234L), entries.get(2).getlValue());
		// The record declares 4 data bytes but only 1 follows, so parsing must fail.
		assertThrows(JctProtocolException.class,
				() -> ModbusUtil.parseReadFullOdMessage(bytes(0x20, 0x00, 1, 4, 1).toArray(new Byte[0])));
	}
}
