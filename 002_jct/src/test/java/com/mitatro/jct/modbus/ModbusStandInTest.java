/*
 * Starts a controller with Modbus TCP on port 502 and one OdDelegateModbusTcp that all tests
 * share, with its data types resolved through itself. The delegate is disposed before the
 * controller is closed. Tests cover a ConnectionProvider read, error answers, a domain written in
 * several messages, and array reads.
 */
package com.mitatro.jct.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.ConnectionProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;
import com.mitatro.jct.provider.properties.ConnectionPropertyEthernet;
import com.mitatro.jct.provider.properties.ConnectionPropertyEthernetBuilder;
import com.mitatro.stubs.controller.StandInController;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Modbus TCP against the stand-in controller: the library start and the message rules. */
class ModbusStandInTest {

	private static StandInController controller;
	private static OdDelegateModbusTcp od;

	@BeforeAll
	static void start() throws Exception {
		// The provider test gives only an address and no port, yet it is expected to reach this
		// controller on 502.
		controller = StandIn.controller("--modbus-tcp", "502");
		od = new OdDelegateModbusTcp((Inet4Address) InetAddress.getByName("127.0.0.1"), 502);
		od.setDataTypeProvider(new DataTypeProviderDynamic(od));
	}

	@AfterAll
	static void stop() throws Exception {
		od.dispose();
		controller.close();
	}

	@Test
	void connectionProviderReadsTheDeviceName() throws Exception {
		ConnectionPropertyEthernet property = new ConnectionPropertyEthernetBuilder()
				.withInetAddress((Inet4Address) InetAddress.getByName("127.0.0.1")).withFieldBusType(FieldBusType.MODBUSTCP)
				.withConnnectionType(ConnectionType.FIRMWARE).build();
		ConnectionProvider provider = ConnectionProvider.getInstance();
		assertTrue(provider.connect(property));
		OdDelegate delegate = provider.getOdDelegate().get();
		assertEquals("Stand-in controller", delegate.readString(new OdAddress(0x1008, 0)));
		provider.dispose(property);
	}

	@Test
	void errorAnswersBecomeProtocolErrors() {
		assertThrows(JctProtocolException.class, () -> od.readRawNumber(new OdAddress(0x9999, 0)));
		assertThrows(JctProtocolException.class, () -> od.readRawNumber(new OdAddress(0x2001, 0x42)));
	}

	@Test
	void longDomainGoesOutInChunksAndComesBackThroughTheExtendedLength() throws Exception {
		byte[] block = new byte[500];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) (i * 7);
		}
		// A 500-byte block must be split into 3 messages and come back whole.
		assertEquals(3, od.generateListOfMessages(new OdAddress(0x2008, 0), block).size());
		od.writeBytesToDomain(new OdAddress(0x2008, 0), block);
		assertArrayEquals(block, od.readBytesFromDomain(new OdAddress(0x2008, 0)));
		// A shorter write must replace the domain entirely, so the read returns 3 bytes rather
		// than the first 3 of the old 500.
		od.writeBytesToDomain(new OdAddress(0x2008, 0), new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, od.readBytesFromDomain(new OdAddress(0x2008, 0)));
	}

	@Test
	void arrayIsReadWholeAndMissingArraysFallBack() throws Exception {
		// The first value, 3, equals the number of values after it.
		assertArrayEquals(new Long[] { 3L, 10L, 20L, 30L }, od.readArray(new OdAddress(0x3000, 0)));
		// A missing array must raise JctProtocolException.
		assertThrows(JctProtocolException.class, () -> od.readArray(new OdAddress(0x9999, 0)));
	}
}
