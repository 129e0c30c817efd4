/*
 * Builds update files with FirmwareGeneratorMain from seeded random inputs, signing through a key
 * changer served over a pty. Results are checked by two comparators: FirmwareComparatorMain in
 * this package writes .log files, and the same-named class in the comparator subpackage writes
 * -report.csv files. start creates the inputs and copies example.ini and flashlayout.json into the
 * temp directory with their paths rewritten. generate adds the fixed options to each run.
 * Identical runs must compare without an exception, and differing runs must raise
 * JctResourceException.
 */
package com.mitatro.jct.firmwaregenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.stubs.controller.KeyChangerStandIn;
import com.mitatro.stubs.controller.SerialFrontEnd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The firmware generator with the key changer stand-in, checked by both comparators. */
class FirmwareGeneratorStandInTest {

	private static Path dir;
	private static String keyChanger;

	@BeforeAll
	static void start() throws Exception {
		String[] pair = StandIn.ptyPair("kc");
		keyChanger = pair[0];
		new SerialFrontEnd(pair[1], SerialFrontEnd.Mode.NT, 0, null, new KeyChangerStandIn()::handle);
		dir = Files.createTempDirectory("fwgen");
		// One Random with seed 7 feeds firmware, data flash and keys in that order. Reordering
		// those calls changes all three files.
		Random random = new Random(7);
		byte[] firmware = new byte[6200];
		random.nextBytes(firmware);
		// the last, shorter chunks (field bus, mass storage and data flash) are all 0xFF
		java.util.Arrays.fill(firmware, 5000, firmware.length, (byte) 0xFF);
		// 4248 bytes. Filling from 3548 makes the last 700 bytes 0xFF.
		byte[] dataFlash = new byte[2048 + 2200];
		random.nextBytes(dataFlash);
		java.util.Arrays.fill(dataFlash, 3548, dataFlash.length, (byte) 0xFF);
		byte[] keys = new byte[64];
		random.nextBytes(keys);
		Files.write(dir.resolve("firmware.bin"), firmware);
		Files.write(dir.resolve("dataflash.bin"), dataFlash);
		Files.write(dir.resolve("keys.bin"), keys);
		// 700 zero bytes, used in the first test as both the EEPROM image and the ESI image.
		Files.write(dir.resolve("eeprom.bin"), new byte[700]);
		for (String example : new String[] { "example.ini", "flashlayout.json" }) {
			String text = new String(Files.readAllBytes(Path.of("src/main/resources/firmwaregenerator", example)), StandardCharsets.UTF_8);
			// The replacements rely on the example files containing these exact texts. "=
			// firmware" is a prefix, so any value beginning with firmware, such as the firmware.fw
			// the ini test compares, lands in the temp directory. The replaced pty path is swapped
			// for the key changer port.
			text = text.replace("= firmware", "= " + dir.resolve("firmware")).replace("= keys.bin", "= " + dir.resolve("keys.bin"))
					.replace("= dataflash-only", "= " + dir.resolve("dataflash-only")).replace("= flashlayout", "= " + dir.resolve("flashlayout"))
					.replace("/tmp/jct-kc", keyChanger);
			Files.write(dir.resolve(example), text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String file(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * The 24 fixed arguments are followed by any extras. With the 14 image arguments of the first
	 * test, the combined array has 38 entries.
	 */
	private static void generate(String output, String display, String products, String... more) throws Exception {
		String[] args = { "-inputfile", file("firmware.bin"), "-outputfile", file(output), "-keyfile", file("keys.bin"), "-com",
				keyChanger, "-flashaddress", "0x08020000", "-layout", "STM32F4-1M", "-flashlayoutfile", file("flashlayout.json"),
				"-display", display, "-productlist", products, "-hwgrouplist", "2", "-fieldbuses", "0x4" };
		String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		FirmwareGeneratorMain.main(all);
	}

	/**
	 * Writes name.log beside each file. The test expects JctResourceException when the files
	 * differ.
	 */
	private static void compareOld(String a, String b) throws Exception {
		FirmwareComparatorMain.main(new String[] { "-sourcefile", file(a), "-otherfile", file(b), "-sourcelogfile",
				file(a + ".log"), "-otherlogfile", file(b + ".log") });
	}

	/**
	 * Same command line as compareOld but with the subpackage comparator, which writes
	 * name-report.csv files.
	 */
	private static void compareNew(String a, String b) throws Exception {
		com.mitatro.jct.firmwaregenerator.comparator.FirmwareComparatorMain
				.main(new String[] { "-sourcefile", file(a), "-otherfile", file(b), "-sourcelogfile", file(a + "-report.csv"),
						"-otherlogfile", file(b + "-report.csv") });
	}

	@Test
	void sameInputComparesEqualAndAChangeIsReportedByBothComparators() throws Exception {
		String[] images = { "-dataflashfile", file("dataflash.bin"), "-outputfiledfonly", file("df.fw"), "-eeprombinfile",
				file("eeprom.bin"), "-eeprombinproductcode", "7", "-esibinfile", file("eeprom.bin"), "-esibinproductcode", "8" };
		// a and b use identical arguments. c changes the display text and the product list.
		generate("a.fw", "N5 W005 REVDEV-1", "1,5", images);
		generate("b.fw", "N5 W005 REVDEV-1", "1,5", images);
		generate("c.fw", "N5 W005 REVDEV-2", "1,6", images);
		// Passing without an exception is the equality check for both comparators.
		compareOld("a.fw", "b.fw");
		compareNew("a.fw", "b.fw");
		assertThrows(JctResourceException.class, () -> compareOld("a.fw", "c.fw"));
		assertThrows(JctResourceException.class, () -> compareNew("a.fw", "c.fw"));
		// Each old-comparator log must name the FIRMWARE_ID and PRODUCT_CODE fields.
		for (String log : new String[] { "a.fw.log", "c.fw.log" }) {
			String text = new String(Files.readAllBytes(dir.resolve(log)), StandardCharsets.UTF_8);
			assertTrue(text.contains("FIRMWARE_ID") && text.contains("PRODUCT_CODE"), text);
		}
		assertTrue(new File(file("a.fw-report.csv")).exists() && new File(file("c.fw-report.csv")).exists());
		List<String> rows = Files.readAllLines(dir.resolve("a.fw-report.csv"));
		// The header and the first data row must have the same column count. The limit -1 keeps
		// trailing empty fields, so an empty last column still counts.
		assertEquals(rows.get(0).split(",", -1).length, rows.get(1).split(",", -1).length, rows.get(1));
		// a second run with a data-flash-only file replaces it
		CommandFactory.getCommandsFromBytes(new File(file("df.fw")), true);
	}

	@Test
	void iniFileGivesTheSameFileAsTheOptions() throws Exception {
		// The ini run writes firmware.fw into the temp directory. The options run below, with the
		// same display and products, must match it under both comparators.
		FirmwareGeneratorMain.main(new String[] { "-ini", file("example.ini") });
		generate("options.fw", "N5 W005 REVDEV-1", "1,5");
		compareNew("firmware.fw", "options.fw");
		compareOld("firmware.fw", "options.fw");
	}

	@Test
	void massStorageFileAndTwoControllers() throws Exception {
		generate("m.bin", "N5", "1", "-massstorage", "true");
		List<Command> commands = CommandFactory.getCommandsFromBytes(new File(file("m.bin")), false);
		// A mass-storage output must parse into more than ten commands, every one of them a
		// CommandMassStorage.
		assertTrue(commands.size() > 10 && commands.stream().allMatch(c -> c instanceof CommandMassStorage));
		// Two inputs, each with its own flash address and layout, and no product, hardware-group
		// or field-bus options.
		FirmwareGeneratorMain.main(new String[] { "-inputfile1", file("firmware.bin"), "-inputfile2", file("eeprom.bin"),
				"-outputfile", file("two.fw"), "-keyfile", file("keys.bin"), "-com", keyChanger, "-flashaddress1", "0x08020000",
				"-flashaddress2", "0x08040000", "-layout1", "STM32F4-1M", "-layout2", "SMALL-16K", "-display", "two" });
		// Compares the file with itself, so this checks only that the old comparator reads a
		// two-controller file.
		compareOld("two.fw", "two.fw");
	}
}
