/*
 * Exercises CAN access to the controller in four ways. Two console sessions, over IXXAT by
 * interview and over ZK-USB-CAN by locator, run the same script. ConnectionProvider reads and
 * writes over PEAK. ScannerCan and a raw SdoHandler cover expedited, segmented and aborted
 * transfers. assertSession checks the console output for each step of the script.
 */
package com.mitatro.jct.can;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.can.canopen.SdoHandler;
import com.mitatro.jct.console.KeyValues;
import com.mitatro.jct.console.odbuilders.BuilderCanZkUsbCan;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.ixxat.IxxatAdapterManager;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.ConnectionProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;
import com.mitatro.jct.provider.properties.ConnectionPropertyCanPeakBuilder;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.zkusb.ZkUsbCanAdapterManager;
import com.mitatro.stubs.controller.StandInController;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** CAN: the console over IXXAT and ZK-USB-CAN-1, the library over PEAK, the scanner, SDO rules. */
class CanStandInTest {

	/**
	 * The script reads 2002, 2006 and 2007, writes 0x55 to 2001 and reads it back, then asks for
	 * the missing 9999:00 and exits. assertSession expects one answer per step.
	 */
	private static final String SESSION = "2002\n2006\n2007\n2001=0x55\n2001\n9999:00\nexit\n";

	/**
	 * The two consecutive 85 lines are the write and the following read of 2001, each printing the
	 * value.
	 */
	private static void assertSession(String output) {
		assertTrue(output.contains("Device name:         Stand-in controller"), output);
		assertTrue(output.contains("> 305419896 (0x12345678)"), output);
		assertTrue(output.contains("> 3.25\n"), output);
		assertTrue(output.contains("> text"), output);
		assertTrue(output.contains("> 85 (0x55)\n> 85 (0x55)"), output);
		// The missing object must produce an Error line. The session goes on to exit rather than
		// ending there.
		assertTrue(output.contains("Error: "), output);
	}

	@Test
	void consoleOverIxxatByInterview() throws Exception {
		// The first four lines answer the console's connection interview; the shared script
		// follows.
		assertSession(StandIn.console("1\n1\n1000\nauto\n" + SESSION));
	}

	@Test
	void consoleOverZkUsbCanByLocator() throws Exception {
		String[] pair = StandIn.ptyPair("zk");
		java.nio.file.Path port = StandIn.ttyUsbLink(pair[0]);
		try (StandInController controller = StandIn.controller("--zkusb", pair[1])) {
			assertSession(StandIn.console(SESSION, "--fwl", "type=zk-usb-can-1,nodeid=1,baudrate=1000,comport=" + port));
			// the console's builder gives the adapter back when the session ends
			KeyValues locator = new KeyValues();
			locator.parseAndSet("type=zk-usb-can-1,nodeid=1,baudrate=1000,comport=" + port);
			BuilderCanZkUsbCan builder = new BuilderCanZkUsbCan();
			builder.build(locator);
			builder.cleanUp();
			assertTrue(ZkUsbCanAdapterManager.getInstance().getAllDescriptors().stream()
					.noneMatch(d -> ZkUsbCanAdapterManager.getInstance().countUsages(d) > 0));
		} finally {
			java.nio.file.Files.delete(port);
		}
	}

	@Test
	void connectionProviderOverPeak() throws Exception {
		ConnectionPropertyCan property = (ConnectionPropertyCan) new ConnectionPropertyCanPeakBuilder()
				.withPeakAdapterId("PCAN_USBBUS1").withNodeId(1).withBitrate(Bitrate.CIA_1000_KBIT)
				.withConnnectionType(ConnectionType.FIRMWARE).build();
		ConnectionProvider provider = ConnectionProvider.getInstance();
		assertTrue(provider.connect(property));
		try {
			OdDelegate od = provider.getOdDelegate().get();
			assertEquals("Stand-in controller", od.readString(new OdAddress(0x1008, 0)));
			assertEquals(3.25f, od.readFloat(new OdAddress(0x2006, 0)));
			// 0x2004 takes a negative value, and the same -2 must read back.
			od.writeNumber(new OdAddress(0x2004, 0), -2);
			assertEquals(-2, od.readNumber(new OdAddress(0x2004, 0)));
			// A read of the missing 0x9999 must surface as JctProtocolException, not as a default
			// value.
			assertThrows(JctProtocolException.class, () -> od.readNumber(new OdAddress(0x9999, 0)));
		} finally {
			provider.dispose(property);
		}
	}

	@Test
	void scannerFindsTheNodeAndSdoTransfersFollowTheirRules() throws Exception {
		// Takes any IXXAT adapter at 1000 kbit. The adapter is freed in finally, after the
		// SdoHandler is disposed.
		CanAdapterProxy adapter = IxxatAdapterManager.getInstance().useAny(new CanParameters(Bitrate.CIA_1000_KBIT));
		try {
			// The scan must find exactly one node, node 1.
			assertEquals(Collections.singletonList(1), new ScannerCan(adapter).scan());
			SdoHandler sdo = new SdoHandler(1, adapter);
			// expedited upload with size 2, segmented upload, and a subindex other than 0
			assertEquals("AB", sdo.readStringFromOd(new OdAddress(0x2009, 0)));
			assertEquals("Stand-in controller", sdo.readStringFromOd(new OdAddress(0x1008, 0)));
			// The value at 0x1018 subindex 1 comes back as four bytes.
			assertArrayEquals(new byte[] { 0x6C, 0x02, 0, 0 },
					ArrayUtil.toPrimitiveByteArray(sdo.readBytesFromOd(new OdAddress(0x1018, 1))));
			// segmented download of 20 bytes (3 segments), read back segmented
			byte[] block = "0123456789abcdefghij".getBytes();
			sdo.writeBytesToOd(0x2008, 0, block);
			// The block is read back through readBytesFromDomain, a different path from the write.
			assertArrayEquals(block, ArrayUtil.toPrimitiveByteArray(sdo.readBytesFromDomain(new OdAddress(0x2008, 0))));
			// an aborted transfer is an error that tells of the abort
			sdo.setTimeout(200);
			JctProtocolException abort = assertThrows(JctProtocolException.class, () -> sdo.readFromOd(new OdAddress(0x9999, 0)));
			// The abort is reported in the cause's message, not in the outer exception's.
			assertTrue(abort.getCause().getMessage().contains("aborted"), abort.getCause().getMessage());
			sdo.dispose();
		} finally {
			IxxatAdapterManager.getInstance().free(adapter);
		}
	}
}
