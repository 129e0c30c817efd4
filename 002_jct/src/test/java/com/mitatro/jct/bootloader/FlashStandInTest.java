/*
 * Generates one update file during setup and flashes it to a controller over each bootloader link,
 * then checks what the controller's bootloader recorded. start opens pseudo-terminal pairs and
 * serves a key changer on one of them. It starts a controller on the far ends of the RTU, VCP and
 * COM-to-SPI pairs, writes seeded random firmware and key files, and runs the generator
 * in-process. Most tests build a BOOTLOADER property and pass it, with the matching bootloader
 * object, to flash, which connects, checks, flashes, reboots and disposes. The EtherCAT test
 * drives BootloaderDelegateEtherCat directly instead of going through ConnectionProvider.
 */
package com.mitatro.jct.bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.KeyIndex;
import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.ethercat.EtherCatAdapterDescriptor;
import com.mitatro.jct.ethercat.EtherCatAdapterManager;
import com.mitatro.jct.ethercat.EtherCatAdapterProxy;
import com.mitatro.jct.ethercat.EtherCatParameters;
import com.mitatro.jct.firmwaregenerator.FirmwareGeneratorMain;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.progress.ProgressState;
import com.mitatro.jct.provider.ConnectionProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.AbstractConnectionProperty;
import com.mitatro.jct.provider.properties.ConnectionPropertyCanPeakBuilder;
import com.mitatro.jct.provider.properties.ConnectionPropertyMaintenanceBuilder;
import com.mitatro.jct.provider.properties.ConnectionPropertyModbusRtuBuilder;
import com.mitatro.jct.provider.properties.ConnectionPropertySpiBuilder;
import com.mitatro.jct.provider.properties.ConnectionPropertyZkUsbCanBuilder;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.spi.SerialPortParametersCom2Spi;
import com.mitatro.stubs.controller.Bootloader;
import com.mitatro.stubs.controller.CanOpenNode;
import com.mitatro.stubs.controller.KeyChangerStandIn;
import com.mitatro.stubs.controller.SerialFrontEnd;
import com.mitatro.stubs.controller.StandInController;
import com.mitatro.stubs.ethercat.EtherCatNetwork;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Flashing a generated update file through each bootloader transport, and the key change. */
class FlashStandInTest {

	/**
	 * Must equal the -flashaddress value given to the generator in start, because flash looks up
	 * the written image and the erased sector under this key.
	 */
	private static final long FLASH_ADDRESS = 0x08020000L;
	/**
	 * Temporary directory holding firmware.bin, keys.bin and the generated firmware.fw. It is set
	 * once in start, and every test reads it.
	 */
	private static Path dir;
	/**
	 * Library-side end of the key changer's pty pair. It is passed as -com to the generator and as
	 * the port to getBootloaderKeychange.
	 */
	private static String keyChanger;
	private static String rtu;
	private static String vcp;
	private static String spi;
	private static StandInController controller;

	@BeforeAll
	static void start() throws Exception {
		// Each pair has two connected ends. Index 0 goes to the library under test and index 1 to
		// whatever serves the other side, here and for the three pairs below.
		String[] kc = StandIn.ptyPair("kc");
		keyChanger = kc[0];
		// The key changer is served before the generator runs further down, which is given this
		// pair's other end as -com.
		new SerialFrontEnd(kc[1], SerialFrontEnd.Mode.NT, 0, null, new KeyChangerStandIn()::handle);
		String[] rtuPair = StandIn.ptyPair("rtu");
		String[] vcpPair = StandIn.ptyPair("vcp");
		String[] spiPair = StandIn.ptyPair("spi");
		rtu = rtuPair[0];
		vcp = vcpPair[0];
		spi = spiPair[0];
		// This one controller serves all three serial transports, so the RTU, COM-to-SPI and
		// maintenance-bus tests flash the same bootloader object.
		controller = StandIn.controller("--rtu", rtuPair[1], "--vcp", vcpPair[1], "--com2spi", spiPair[1]);
		dir = Files.createTempDirectory("flash");
		byte[] firmware = new byte[3000];
		// Fixed seeds 3 and 4 give the same firmware and key bytes on every run.
		new Random(3).nextBytes(firmware);
		byte[] keys = new byte[64];
		new Random(4).nextBytes(keys);
		Files.write(dir.resolve("firmware.bin"), firmware);
		Files.write(dir.resolve("keys.bin"), keys);
		// Writes firmware.fw, which every test flashes. The hardware group 2 given here is the
		// value flash expects getHwGroup to report.
		FirmwareGeneratorMain.main(new String[] { "-inputfile", dir.resolve("firmware.bin").toString(), "-outputfile",
				dir.resolve("firmware.fw").toString(), "-keyfile", dir.resolve("keys.bin").toString(), "-com", keyChanger,
				"-flashaddress", "0x08020000", "-layout", "none", "-display", "N5 stand-in", "-productlist", "1",
				"-hwgrouplist", "2", "-fieldbuses", "0x4" });
	}

	@AfterAll
	static void stop() throws Exception {
		// Only the shared controller is closed here. The ZK-USB-CAN test closes its own controller
		// through try-with-resources.
		controller.close();
	}

	/**
	 * Shared flashing path. The bootloader must already be active after connect, and it must
	 * report version 3 and hardware group 2. The property is disposed in finally, so a failed
	 * assertion still releases the connection for the next test.
	 */
	private static void flash(AbstractConnectionProperty property, Bootloader bootloader) throws Exception {
		ConnectionProvider provider = ConnectionProvider.getInstance();
		assertTrue(provider.connect(property));
		try {
			assertTrue(bootloader.isActive());
			BootloaderDelegate delegate = provider.getBootloaderDelegate().get();
			assertEquals(3, delegate.getBootloaderVersion());
			assertEquals(2, delegate.getHwGroup());
			List<ProgressState> progress = new ArrayList<>();
			delegate.flashFirmware(dir.resolve("firmware.fw").toFile(), progress::add);
			// Requires more than five progress events, and the last current value must equal the
			// expected total reported by the first event, so progress ran to the announced end.
			assertTrue(progress.size() > 5 && progress.get(progress.size() - 1).getCurrent() == progress.get(0).getExpected());
			// Both the stored image and the erased-sector set must contain FLASH_ADDRESS.
			assertTrue(bootloader.getFlash().containsKey(FLASH_ADDRESS) && bootloader.getErasedSectors().contains(FLASH_ADDRESS));
			provider.reboot(property);
			// After reboot the bootloader must no longer be active.
			assertFalse(bootloader.isActive());
		} finally {
			provider.dispose(property);
		}
	}

	/**
	 * Turns any connection builder into a bootloader connection by setting
	 * ConnectionType.BOOTLOADER before build.
	 */
	private static AbstractConnectionProperty boot(com.mitatro.jct.provider.properties.AbstractConnectionPropertyBuilder<?, ?> builder)
			throws Exception {
		return builder.withConnnectionType(ConnectionType.BOOTLOADER).build();
	}

	@Test
	void flashOverModbusRtuAndChangeKeys() throws Exception {
		// Modbus RTU on the rtu end at address 5, 19200 baud and even parity.
		AbstractConnectionProperty property = boot(new ConnectionPropertyModbusRtuBuilder().withComPort(rtu).withAddress(5)
				.withBaudRate(BaudRate.BAUD_19200).withParityBit(ParityBit.PARITY_EVEN).withTransportType(TransportType.RTU_SERIAL));
		Bootloader bootloader = controller.getObjectDictionary().getBootloader();
		// flash disposes the property on its way out, so the key change needs the fresh connect
		// below.
		flash(property, bootloader);
		ConnectionProvider provider = ConnectionProvider.getInstance();
		assertTrue(provider.connect(property));
		try {
			BootloaderKeychange keychange = provider.getBootloaderKeychange(keyChanger, property).get();
			// Sends both keys from the 64-byte keys.bin. The check then expects the controller to
			// hold a key array of length 32.
			keychange.changeKey(dir.resolve("keys.bin").toFile(), KeyIndex.BOTH_KEYS);
			assertEquals(32, bootloader.getKeys().length);
		} finally {
			provider.dispose(property);
		}
	}

	@Test
	void flashOverPeakCan() throws Exception {
		CanOpenNode.attachConfiguredNodes();
		flash(boot(new ConnectionPropertyCanPeakBuilder().withPeakAdapterId("PCAN_USBBUS1").withNodeId(1)
				.withBitrate(Bitrate.CIA_1000_KBIT)), CanOpenNode.onBus(1).getObjectDictionary().getBootloader());
	}

	@Test
	void flashOverZkUsbCan() throws Exception {
		// A separate pair and controller are used for ZK-USB-CAN. ttyUsbLink gives a link path to
		// pair[0], and the library opens that path.
		String[] pair = StandIn.ptyPair("zk");
		Path port = StandIn.ttyUsbLink(pair[0]);
		try (StandInController zk = StandIn.controller("--zkusb", pair[1])) {
			flash(boot(new ConnectionPropertyZkUsbCanBuilder().withZkUsbCanComPort(port.toString()).withNodeId(1)
					.withBitrate(Bitrate.CIA_1000_KBIT)), zk.getObjectDictionary().getBootloader());
		} finally {
			// Deleted in finally so the link does not outlive a failed test. By then the
			// controller has already been closed by try-with-resources.
			Files.delete(port);
		}
	}

	@Test
	void flashOverCom2Spi() throws Exception {
		flash(boot(new ConnectionPropertySpiBuilder().withComPort(spi)
				.withPrescalingFactor(SerialPortParametersCom2Spi.PrescalingFactor.FACTOR_2)), controller.getObjectDictionary().getBootloader());
	}

	@Test
	void flashOverMaintenanceBus() throws Exception {
		flash(boot(new ConnectionPropertyMaintenanceBuilder().withComPort(vcp)), controller.getObjectDictionary().getBootloader());
	}

	@Test
	void flashOverEtherCat() throws Exception {
		// The loopback interface serves as the EtherCAT adapter.
		EtherCatAdapterProxy adapter = EtherCatAdapterManager.getInstance()
				.use(new EtherCatAdapterDescriptor("lo", "lo"), new EtherCatParameters(true, "lo"));
		try {
			BootloaderDelegateEtherCat delegate = new BootloaderDelegateEtherCat(1, new BootloaderFunctionsStandard(), adapter);
			// Runs before any other request on this delegate in this test.
			delegate.performMagicTransaction();
			assertEquals(3, delegate.getBootloaderVersion());
			File firmware = dir.resolve("firmware.fw").toFile();
			delegate.flashFirmware(firmware, state -> { });
			com.mitatro.stubs.ethercat.EtherCatSlave slave = EtherCatNetwork.slaves().get(0);
			// Only the length of the file the slave stored under firmware.fw is compared with the
			// generated file, not its content.
			assertEquals(firmware.length(), slave.readFile("firmware.fw").length);
			delegate.dispose();
		} finally {
			// The adapter goes back to the manager even if a step above fails.
			EtherCatAdapterManager.getInstance().free(adapter);
		}
	}
}
