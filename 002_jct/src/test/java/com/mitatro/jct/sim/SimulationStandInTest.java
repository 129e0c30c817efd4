/*
 * Loads the native simulation library libsimapi.so through SimManager and checks OD access and the
 * JSON object listings. It then runs exactly 50 ticks. Next it wires libnanojcounter.so to the
 * library's OD read, write and last-code functions and lets both run freely until paused. Because
 * the NanoJ counter at 2500:01 runs only after that point, its value equals the cycle counter
 * minus the first 50. A firmware restart at the end sets the counter back to 0 and 2001:00 back to
 * 0x1234.
 */
package com.mitatro.jct.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The simulation library (stand-in built from stubs/src/main/c) through the project's classes. */
class SimulationStandInTest {

	/**
	 * These paths are relative to the working directory the tests run in.
	 */
	private static final File SIM = new File("../stubs/target/libsimapi.so");
	private static final File NANOJ = new File("../stubs/target/libnanojcounter.so");
	private static final OdAddress COUNTER = new OdAddress(0x2500, 1);

	@Test
	void odAccessCyclesNanoJAndRestart() throws Exception {
		SimManager simManager = new SimManager(SIM);
		simManager.load();
		OdDelegateSimLibrary od = new OdDelegateSimLibrary(simManager);
		assertEquals("Simulated controller", od.readString(new OdAddress(0x1008, 0)));
		assertEquals(-100000, od.readNumber(new OdAddress(0x2005, 0)));
		od.writeRawNumber(new OdAddress(0x2001, 0), 0x55);
		assertEquals(0x55, od.readNumber(new OdAddress(0x2001, 0)));
		assertThrows(JctProtocolException.class, () -> od.readNumber(new OdAddress(0x9999, 0)));
		// The JSON gives indices in decimal: 0x2001 appears as 8193, and 0x2500 as 9472.
		assertTrue(simManager.getSimApiExtended().od_read_all_json().contains("\"index\":8193"));
		assertEquals("[{\"index\":9472,\"subindex\":0,\"type\":5,\"size\":1},{\"index\":9472,\"subindex\":1,\"type\":7,\"size\":4}]",
				simManager.getSimApiExtended().od_read_object_json(0x2500));
		simManager.getSimApiExtended().set_logfile_path("sim.log");
		simManager.getSimApiExtended().set_trigger_parameter((byte) 0, 1);
		simManager.getSimApiExtended().set_oscilloscope_parameter((byte) 0, 1, 1);

		simManager.setTicksToRun(50);
		simManager.start();
		TimeUtils.waitUntilWithNoCheckedExceptionAllowed(() -> !simManager.isThreadRunning(), 5, 2000, "run 50 ticks");
		// After 50 ticks the thread stops by itself and the cycle counter reads exactly 50.
		assertEquals(50, simManager.getSimApiExtended().get_cycle_counter());

		NanoJProgramJnaLibrary nanoJ = NanoJLibraryFactory.load(NANOJ);
		SimApiExtended api = simManager.getSimApiExtended();
		// The NanoJ library reaches the OD only through these function pointers taken from the
		// simulation API.
		nanoJ.setfunc_sim_api_od_write_int(api.getfunc_od_write_int());
		nanoJ.setfunc_sim_api_od_read_int(api.getfunc_od_read_int());
		nanoJ.setfunc_sim_api_od_last_code(api.getfunc_od_last_code());
		simManager.setNanoJ(nanoJ);
		// With 0 ticks the run has no limit and goes on until pause().
		simManager.setTicksToRun(0);
		simManager.start();
		Thread.sleep(50);
		simManager.pause();
		assertFalse(simManager.isThreadRunning());
		long counted = od.readNumber(COUNTER);
		// The counter must be positive and equal to all cycles minus the 50 run before NanoJ was
		// attached.
		assertTrue(counted > 0 && counted == api.get_cycle_counter() - 50, counted + " of " + api.get_cycle_counter());

		new FirmwareRestartDelegateFactory().create(od).restartFirmware();
		// The restart clears the counter and undoes the earlier 0x55 write, leaving 2001:00 at
		// 0x1234.
		assertEquals(0, od.readNumber(COUNTER));
		assertEquals(0x1234, od.readNumber(new OdAddress(0x2001, 0)));
		simManager.unload();
	}
}
