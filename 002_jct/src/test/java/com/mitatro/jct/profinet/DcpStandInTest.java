/*
 * Builds a Linux veth pair, moves one end into the network namespace jctdcp, and starts
 * ProfinetDeviceStandIn there as a child JVM with this test's class path. DCP is then driven from
 * the host end through pcap4j. The device prints one line for each event it handles. start() reads
 * up to its READY line, and the tests then pull the following lines in order with nextEvent(). All
 * tests share one PcapHandle and one DcpConfigurator, so a reply left over from one exchange can
 * arrive during the next.
 */
package com.mitatro.jct.profinet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.profinet.dcp.DcpConfigurator;
import com.mitatro.jct.profinet.dcp.DcpHelper;
import com.mitatro.jct.profinet.dcp.FreeIPAdressScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.UnknownPacket;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.MacAddress;

/**
 * Profinet DCP against the stand-in device, which runs on one end of a veth pair in a network
 * namespace of its own (made and removed here; needs root and libpcap).
 */
class DcpStandInTest {

	private static final String NAMESPACE = "jctdcp";
	/**
	 * Host end of the veth pair; its peer jctdcp1 lives in the namespace and is the device's
	 * interface.
	 */
	private static final String HOST_SIDE = "jctdcp0";
	private static Process device;
	/**
	 * Carries the device's stdout and stderr merged, read both by start() and by nextEvent().
	 */
	private static BufferedReader deviceOutput;
	private static PcapHandle handle;
	private static DcpConfigurator dcp;
	private static MacAddress hostMac;

	/**
	 * Waits at most 20 seconds and ignores the exit code, so an ip command that fails, such as
	 * deleting a namespace that does not exist, does not stop the test.
	 */
	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		process.waitFor(20, TimeUnit.SECONDS);
	}

	@BeforeAll
	static void start() throws Exception {
		// Clears a namespace and link left from an earlier run; handle and device are still null
		// here, so only the two ip deletions run.
		stop();
		run("ip", "netns", "add", NAMESPACE);
		run("ip", "link", "add", HOST_SIDE, "type", "veth", "peer", "name", "jctdcp1");
		// The peer has to be moved into the namespace before it can be brought up from inside it.
		run("ip", "link", "set", "jctdcp1", "netns", NAMESPACE);
		run("ip", "link", "set", HOST_SIDE, "up");
		run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "jctdcp1", "up");
		device = new ProcessBuilder("ip", "netns", "exec", NAMESPACE,
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"com.mitatro.stubs.profinet.ProfinetDeviceStandIn", "jctdcp1", "drive-1", "192.168.77.10", "255.255.255.0",
				"192.168.77.1", "Stand-in drive").redirectErrorStream(true).start();
		deviceOutput = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String line;
		// Blocks until READY, or ends at end of stream if the device exits early.
		while ((line = deviceOutput.readLine()) != null && !line.equals("READY")) {
			// the device starts
		}
		PcapNetworkInterface nif = DcpHelper.getNetworkInterfaceByName(HOST_SIDE).get();
		hostMac = DcpHelper.getMacAddressbyInterface(nif).get();
		handle = nif.openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 20);
		// On Linux the read timeout does not fire while no frame at all comes in; the library's
		// loops keep their own deadlines, so reads may return at once.
		handle.setBlockingMode(PcapHandle.BlockingMode.NONBLOCKING);
		dcp = new DcpConfigurator(handle, hostMac);
		// the first exchange loads the packet classes on both ends, which may outlast one wait
		for (int i = 0; i < 5 && dcp.listAllProfinetDevices().isEmpty(); i++) {
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks are needed because start() calls stop() before anything is opened.
		if (handle != null) {
			handle.close();
		}
		if (device != null) {
			device.destroyForcibly();
		}
		run("ip", "netns", "del", NAMESPACE);
		run("ip", "link", "del", HOST_SIDE);
	}

	/**
	 * Blocks until the device prints its next event line.
	 */
	private static String nextEvent() throws Exception {
		return deviceOutput.readLine();
	}

	@Test
	void listSetBlinkAndReset() throws Exception {
		List<ProfinetDevices> devices = dcp.listAllProfinetDevices();
		assertEquals(1, devices.size());
		ProfinetDevices found = devices.get(0);
		assertEquals("drive-1", found.getName());
		assertEquals("Stand-in drive", found.getType());
		assertEquals(InetAddress.getByName("192.168.77.10"), found.getIpAddress());

		// Sets address, gateway, mask and name in one call; the device reports the name change
		// first and the address second, and the two nextEvent checks expect that order.
		assertTrue(dcp.setDeviceProperties(found.getMacAddress(), InetAddress.getByName("192.168.77.20"),
				InetAddress.getByName("192.168.77.1"), InetAddress.getByName("255.255.255.0"), "drive-2", false));
		ProfinetDevices changed = dcp.listAllProfinetDevices().get(0);
		assertEquals("drive-2", changed.getName());
		assertEquals(InetAddress.getByName("192.168.77.20"), changed.getIpAddress());
		assertEquals("SET name drive-2", nextEvent());
		assertEquals("SET ip", nextEvent());

		dcp.sendblinkDevice(found.getMacAddress());
		assertEquals("BLINK", nextEvent());
		assertTrue(dcp.resetToFactory(found.getMacAddress()));
		assertEquals("RESET", nextEvent());
		// the answer to the blink, which its sender does not wait for, may still come in here
		assertTrue(dcp.listAllProfinetDevices().stream().anyMatch(d -> d.getName().equals("drive-1")));
	}

	@Test
	void unansweredWaitsEndAndLeaveLaterRepliesAlone() throws Exception {
		// No device has this MAC, so each reset returns false. The three listings that follow must
		// still find exactly one device, with no stray late replies counted as extra devices.
		MacAddress absent = MacAddress.getByName("02:00:00:00:00:98");
		for (int i = 0; i < 3; i++) {
			assertFalse(dcp.resetToFactory(absent));
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(1, dcp.listAllProfinetDevices().size());
		}
	}

	@Test
	void addressOfTheDeviceIsNotAvailableForAnother() throws Exception {
		MacAddress other = MacAddress.getByName("02:00:00:00:00:99");
		// Builds a reply frame from another MAC, with the Profinet EtherType 0x8892 and 46 zero
		// payload bytes.
		EthernetPacket answerOfAnother = new EthernetPacket.Builder().srcAddr(other).dstAddr(hostMac)
				.type(EtherType.getInstance((short) 0x8892)).payloadBuilder(new UnknownPacket.Builder().rawData(new byte[46]))
				.paddingAtBuild(true).build();
		InetAddress hostIp = InetAddress.getByName("192.168.77.2");
		assertFalse(FreeIPAdressScanner.ipIsAvailable(handle, hostMac, answerOfAnother, InetAddress.getByName("192.168.77.10"), hostIp));
		assertTrue(FreeIPAdressScanner.ipIsAvailable(handle, hostMac, answerOfAnother, InetAddress.getByName("192.168.77.99"), hostIp));
	}
}
