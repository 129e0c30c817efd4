/*
 * Runs the console in-process against one controller and checks the text it prints. The controller
 * serves REST and Modbus TCP on ports given as "0", and RTU, VCP and COM-to-SPI over pty pairs.
 * Tests reach it either by answering the interview or with a --fwl locator, and some add --xml so
 * values are printed with names. Failure paths are covered too: a failed second connection returns
 * to the menu, and a failed locator is reported once before the console ends.
 */
package com.mitatro.jct.console;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.stubs.controller.StandInController;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console against the stand-in controller over each transport: identification, reads of a
 * number, a REAL32 and a string, a write read back, an error for a missing object.
 */
class ConsoleStandInTest {

	/**
	 * The same script as the CAN test but without exit, since each test appends its own ending.
	 */
	private static final String SESSION = "2002\n2006\n2007\n2001=0x55\n2001\n9999:00\n";
	/**
	 * With this dictionary the console prints a name after a value, which assertSession checks
	 * when names is true.
	 */
	private static final String XML = "src/main/resources/od/example-od.xml";

	private static StandInController controller;
	private static String rtu;
	private static String vcp;
	private static String spi;

	@BeforeAll
	static void start() throws Exception {
		String[] rtuPair = StandIn.ptyPair("rtu");
		String[] vcpPair = StandIn.ptyPair("vcp");
		String[] spiPair = StandIn.ptyPair("spi");
		rtu = rtuPair[0];
		vcp = vcpPair[0];
		spi = spiPair[0];
		// The REST and Modbus TCP ports are given as "0". Tests read the real ports back with
		// getRestPort and getModbusTcpPort.
		controller = StandIn.controller("--rest", "0", "--modbus-tcp", "0", "--rtu", rtuPair[1], "--vcp", vcpPair[1],
				"--com2spi", spiPair[1]);
	}

	@AfterAll
	static void stop() throws Exception {
		controller.close();
	}

	private static void assertSession(String output, boolean names) {
		assertTrue(output.contains("Device name:         Stand-in controller"), output);
		assertTrue(output.contains("Firmware version:    FW-1.0.0"), output);
		assertTrue(output.contains("> 305419896 (0x12345678)"), output);
		// With names, the value is followed by its "// Example real" label; without, it ends the
		// line.
		assertTrue(output.contains("> 3.25" + (names ? "    // Example real" : "\n")), output);
		assertTrue(output.contains("> text"), output);
		assertTrue(output.contains("> 85 (0x55)" + (names ? "    // Example unsigned" : "\n")), output);
		assertTrue(output.contains("Error: "), output);
	}

	@Test
	void restByInterviewThenBackToTheMenu() throws Exception {
		// After the script, 2006 is set to -7.5 and then back to 3.25, so later tests on the
		// shared controller still read 3.25. "0" then leaves the menu.
		String output = StandIn.console("4\n127.0.0.1\n" + controller.getRestPort() + "\n" + SESSION + "2006=-7.5\n2006=3.25\n; done\n0\n");
		assertSession(output, false);
		assertTrue(output.contains("> -7.5"), output);
		// The selection prompt must appear again after the session, so its first index lies before
		// its last.
		assertTrue(output.indexOf("Please select the type of communication") < output.lastIndexOf("Please select"), output);
	}

	@Test
	void failedSecondConnectionIsReportedAndTheMenuReturns() throws Exception {
		// The first connection reads 2001 as 0x1234. The second interview differs only in 999
		// instead of 1000 and must fail with an ERROR line but no stack trace.
		String output = StandIn.console("1\n1\n1000\nauto\n2001\n;\n1\n1\n999\nauto\n0\n");
		assertTrue(output.contains("> 4660 (0x1234)") && output.contains("ERROR: ") && !output.contains("Exception in"), output);
		// Four parts after splitting means the selection prompt was printed three times.
		assertTrue(output.split("Please select the type").length == 4, output);
	}

	@Test
	void failedLocatorIsReportedOnceAndTheConsoleEnds() throws Exception {
		// Nothing is expected to answer on port 1. The 30-second limit fails the test if the
		// console hangs instead of ending.
		String output = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> StandIn.console("", "--fwl", "type=rest,hostname=127.0.0.1,port=1"));
		// Exactly one "ERROR: " gives two parts after splitting.
		assertTrue(output.split("ERROR: ").length == 2, output);
	}

	@Test
	void modbusTcpByLocatorWithXml() throws Exception {
		// 0xFFFFFFFF written to 2002 must read back as unsigned 4294967295. 0x12345678 is then
		// restored for the other tests.
		String output = StandIn.console(SESSION + "2002=0xFFFFFFFF\n2002\n2002=0x12345678\nexit\n", "--xml", XML, "--fwl",
				"type=modbustcp,hostname=127.0.0.1,port=" + controller.getModbusTcpPort());
		assertSession(output, true);
		assertTrue(output.contains("> 4294967295 (0xFFFFFFFF)"), output);
	}

	@Test
	void modbusRtuSerialByLocator() throws Exception {
		assertSession(StandIn.console(SESSION + "exit\n", "--fwl", "type=modbusrtuserial,port=" + rtu + ",address=5,baudrate=19200"), false);
	}

	@Test
	void modbusRtuVcpByInterviewWithXml() throws Exception {
		assertSession(StandIn.console("9\n" + vcp + "\n5\n" + SESSION + "exit\n", "--xml", XML), true);
	}

	@Test
	void com2SpiByLocator() throws Exception {
		assertSession(StandIn.console(SESSION + "exit\n", "--fwl", "type=com2spi,port=" + spi), false);
	}
}
