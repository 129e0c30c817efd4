/*
 * Runs NanoJ program upload, control and deletion, plus file transfer and firmware upload, against
 * one StandInController over Modbus TCP, REST, a Com2Spi pseudo-terminal pair, EtherCAT on the
 * loopback interface and a plain directory. start() builds the controller, the Modbus and REST OD
 * delegates and a 2500-byte random program, and writes that program to program.usr in a temporary
 * directory. Each test sends either that file or the array through one transport. It then checks
 * the outcome directly in the controller's firmware file map, fetched once in start(), or by
 * reading the data back over the same transport.
 */
package com.mitatro.jct.nanoj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.domain.DomainDelegate;
import com.mitatro.jct.ethercat.EtherCatAdapterDescriptor;
import com.mitatro.jct.ethercat.EtherCatAdapterManager;
import com.mitatro.jct.ethercat.EtherCatAdapterProxy;
import com.mitatro.jct.ethercat.EtherCatParameters;
import com.mitatro.jct.ethercat.NanoJUploadDelegateEtherCat;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.filetransfer.FileTransferDelegateDomain;
import com.mitatro.jct.filetransfer.FileTransferDelegateEtherCat;
import com.mitatro.jct.filetransfer.FileTransferDelegateEthernet;
import com.mitatro.jct.firmware.FirmwareUploadDelegate;
import com.mitatro.jct.ms.NanoJUploadDelegateMassStorage;
import com.mitatro.jct.nanoj.NanoJStatus.RunningStatus;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.modbus.OdDelegateModbusTcp;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.rest.FirmwareUploadDelegateRest;
import com.mitatro.jct.rest.NanoJUploadDelegateRest;
import com.mitatro.jct.rest.OdDelegateRest;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;
import com.mitatro.jct.spi.NanoJUploadDelegateCom2Spi;
import com.mitatro.jct.spi.OdDelegateCom2Spi;
import com.mitatro.stubs.controller.Firmware;
import com.mitatro.stubs.controller.StandInController;
import com.mitatro.stubs.ethercat.EtherCatNetwork;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NanoJ programs and file transfer on the stand-in controller. */
class NanoJFileTransferStandInTest {

	private static StandInController controller;
	/**
	 * Fetched once and queried by several tests after their uploads and deletes, so the checks
	 * rely on this map following the controller's later changes.
	 */
	private static Map<String, byte[]> files;
	private static OdDelegateModbusTcp modbus;
	private static OdDelegateRest rest;
	private static Path dir;
	/**
	 * Filled from Random with the fixed seed 5, so every run uploads the same 2500 bytes; the same
	 * bytes are also the content of program.usr.
	 */
	private static byte[] program;
	/**
	 * Host end of the pseudo-terminal pair; the other end is handed to the controller as its
	 * Com2Spi port.
	 */
	private static String spi;

	@BeforeAll
	static void start() throws Exception {
		// Element 1 goes to the controller below and element 0 is kept for the client side in
		// nanoJOverCom2SpiIsStored.
		String[] spiPair = StandIn.ptyPair("spi");
		spi = spiPair[0];
		// Modbus TCP is pinned to 502 because the client below connects to that fixed port, while
		// REST is given 0 and its real port is read back with getRestPort.
		controller = StandIn.controller("--modbus-tcp", "502", "--rest", "0", "--com2spi", spiPair[1]);
		files = controller.getObjectDictionary().getFirmware().getFiles();
		Inet4Address localhost = (Inet4Address) InetAddress.getByName("127.0.0.1");
		modbus = new OdDelegateModbusTcp(localhost, 502);
		// Each OD delegate gets a DataTypeProviderDynamic built on that same delegate.
		modbus.setDataTypeProvider(new DataTypeProviderDynamic(modbus));
		rest = new OdDelegateRest(localhost, controller.getRestPort());
		rest.setDataTypeProvider(new DataTypeProviderDynamic(rest));
		dir = Files.createTempDirectory("files");
		program = new byte[2500];
		new Random(5).nextBytes(program);
		Files.write(dir.resolve("program.usr"), program);
	}

	@AfterAll
	static void stop() throws Exception {
		// The client is disposed before the controller it talks to is closed.
		modbus.dispose();
		controller.close();
	}

	@Test
	void nanoJOverModbusTcpIsUploadedControlledAndDeleted() throws Exception {
		NanoJUploadDelegateOd upload = new NanoJUploadDelegateOd(modbus);
		upload.uploadProgram(dir.resolve("program.usr").toFile());
		// The upload must leave the exact 2500 bytes under Firmware.NANOJ_PROGRAM, with no padding
		// or header.
		assertArrayEquals(program, files.get(Firmware.NANOJ_PROGRAM));

		NanoJControlDelegateOd control = new NanoJControlDelegateOd(modbus);
		// The breakpoint list is set before start(), so it is in place when the program begins
		// running.
		control.setBreakpoints(List.of(0x20L));
		control.start();
		List<String> output = new ArrayList<>();
		// Text the program prints reaches the test through the output::add callback, and here it
		// is exactly the single line NanoJ.
		NanoJStatus status = control.getFullStatus(output::add, true);
		assertEquals(RunningStatus.RUNNING, status.getRunningStatus());
		assertEquals(List.of("NanoJ"), output);
		control.pause();
		assertTrue(control.isPaused());
		control.resume();
		assertFalse(control.isPaused());
		// readMemory(4) must equal the program bytes 4 to 7 read as a little-endian 32-bit word,
		// with byte 4 lowest; for bytes 01 02 03 04 the expected value is 0x04030201.
		assertEquals((program[4] & 0xFF) | (program[5] & 0xFF) << 8 | (program[6] & 0xFF) << 16 | (program[7] & 0xFF) << 24,
				control.readMemory(4));
		control.stop();
		assertEquals(RunningStatus.STOPPED, control.getRunningStatus());

		// Once the program is deleted, start() still returns, but the running status turns to
		// ERROR with a nonzero error code.
		upload.deleteCurrentProgram();
		assertFalse(files.containsKey(Firmware.NANOJ_PROGRAM));
		control.start();
		assertEquals(RunningStatus.ERROR, control.getRunningStatus());
		assertTrue(control.getErrorCode() != 0);
	}

	@Test
	void filesOverTheDomainAndTheFirmwareUpload() throws Exception {
		// Domain transfer runs over the Modbus delegate, wrapped in a DomainDelegate.
		FileTransferDelegateDomain transfer = new FileTransferDelegateDomain(new DomainDelegate(modbus));
		transfer.writeFile(dir.resolve("program.usr").toFile(), "test.bin");
		File copy = dir.resolve("copy.bin").toFile();
		transfer.readFile("test.bin", copy);
		assertArrayEquals(program, Files.readAllBytes(copy.toPath()));
		// Erasing through the FIRMWARE_VIA_FIRMWARE domain removes test.bin, so a later read fails
		// with JctProtocolException.
		new DomainDelegate(modbus).eraseFileviaDomain(DomainDelegate.Domain.FIRMWARE_VIA_FIRMWARE, "test.bin");
		assertThrows(JctProtocolException.class, () -> transfer.readFile("test.bin", copy));

		// The firmware image is the first 1500 program bytes, with five fixed bytes overwritten at
		// offsets 100 to 104.
		byte[] firmware = java.util.Arrays.copyOf(program, 1500);
		System.arraycopy(new byte[] { 0x10, 0x03, 0x00, 0x60, 0x57 }, 0, firmware, 100, 5);
		new FirmwareUploadDelegate(modbus, ProgressListener.DISCARDER).uploadFirmware(firmware);
		// A Modbus firmware upload is stored as updates/firmware.fw.
		assertArrayEquals(firmware, files.get("updates/firmware.fw"));
		// The REST upload of the first 1400 bytes replaces that same file, so its length drops
		// from 1500 to 1400.
		new FirmwareUploadDelegateRest(rest).uploadFirmware(java.util.Arrays.copyOf(firmware, 1400));
		assertEquals(1400, files.get("updates/firmware.fw").length);
	}

	@Test
	void domainReadOfAMissingObjectIsAProtocolError() {
		// Object 9999:01 does not exist in the controller, and a domain read of it must raise
		// JctProtocolException rather than return empty data.
		assertThrows(JctProtocolException.class, () -> modbus.readBytesFromDomain(new OdAddress(0x9999, 1)));
	}

	@Test
	void nanoJOverCom2SpiIsStored() throws Exception {
		// Opens the host end of the pty at 115200 baud with 8 data bits, even parity and 1 stop
		// bit, using the SPI transport.
		SerialPortProxy port = SerialPortManager.getInstance().use(new SerialPortDescriptor(spi), new SerialPortParameters(
				BaudRate.fromValue(115200), DataBits.BITS_8, StopBits.STOP_1, ParityBit.PARITY_EVEN, TransportType.SPI));
		OdDelegateCom2Spi od = new OdDelegateCom2Spi(port);
		od.setDataTypeProvider(new DataTypeProviderDynamic(od));
		try {
			// This upload takes the byte array rather than the file; the check below cuts the
			// stored file to 2500 bytes, so bytes past that are not compared.
			new NanoJUploadDelegateCom2Spi(od).uploadProgram(program);
			// the last block is padded with 0xFF
			assertArrayEquals(program, java.util.Arrays.copyOf(files.get(Firmware.NANOJ_PROGRAM), program.length));
		} finally {
			// The delegate is disposed before its port goes back to the manager, and both steps
			// run even when an assertion fails.
			od.dispose();
			SerialPortManager.getInstance().free(port);
		}
	}

	@Test
	void filesAndNanoJOverRest() throws Exception {
		// The REST file transfer uses paths under /fs/; after deleteFile, reading the same path
		// fails with JctProtocolException.
		FileTransferDelegateEthernet transfer = new FileTransferDelegateEthernet(rest);
		transfer.writeFile(dir.resolve("program.usr").toFile(), "/fs/data.bin");
		File copy = dir.resolve("rest-copy.bin").toFile();
		transfer.readFile("/fs/data.bin", copy);
		assertArrayEquals(program, Files.readAllBytes(copy.toPath()));
		transfer.deleteFile("/fs/data.bin");
		assertThrows(JctProtocolException.class, () -> transfer.readFile("/fs/data.bin", copy));

		NanoJUploadDelegateRest upload = new NanoJUploadDelegateRest(rest);
		upload.uploadProgram(program);
		// The same control class used over Modbus works here on the REST delegate.
		NanoJControlDelegateOd control = new NanoJControlDelegateOd(rest);
		control.start();
		assertEquals(RunningStatus.RUNNING, control.getRunningStatus());
		control.stop();
		upload.deleteCurrentProgram();
	}

	@Test
	void filesAndNanoJOverEtherCatAndMassStorage() throws Exception {
		// Takes the loopback interface from the adapter manager; the finally block frees it even
		// when a check fails.
		EtherCatAdapterProxy adapter = EtherCatAdapterManager.getInstance()
				.use(new EtherCatAdapterDescriptor("lo", "lo"), new EtherCatParameters(true, "lo"));
		try {
			// Addresses slave 1, which the checks below read as the first entry of
			// EtherCatNetwork.slaves().
			OdDelegateEtherCat od = new OdDelegateEtherCat(1, adapter);
			FileTransferDelegateEtherCat transfer = new FileTransferDelegateEtherCat(adapter, od, 1);
			transfer.writeFile(dir.resolve("program.usr").toFile(), "data.bin");
			File copy = dir.resolve("ecat-copy.bin").toFile();
			transfer.readFile("data.bin", copy);
			assertArrayEquals(program, Files.readAllBytes(copy.toPath()));
			NanoJUploadDelegateEtherCat upload = new NanoJUploadDelegateEtherCat(adapter, od, 1);
			upload.uploadProgram(program);
			// An EtherCAT upload lands on the slave as VMMCODE.usr.
			assertArrayEquals(program, EtherCatNetwork.slaves().get(0).readFile("VMMCODE.usr"));
			upload.deleteCurrentProgram();
			// Once the program is deleted, reading VMMCODE.usr from the slave throws
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> EtherCatNetwork.slaves().get(0).readFile("VMMCODE.usr"));
		} finally {
			EtherCatAdapterManager.getInstance().free(adapter);
		}
		// Mass storage writes into the temporary directory, which already holds program.usr and
		// the copies; the check ignores case because only the name vmmcode.usr matters.
		new NanoJUploadDelegateMassStorage(dir.toFile()).uploadProgram(program);
		assertTrue(Files.list(dir).anyMatch(p -> p.getFileName().toString().equalsIgnoreCase("vmmcode.usr")));
	}
}
