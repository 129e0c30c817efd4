package com.mitatro.jct.profinet.dcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.util.LinkLayerAddress;
import org.pcap4j.util.MacAddress;

public class DcpHelper {
	private DcpHelper() {
	}
	private static final Log log = LogFactory.getLog(DcpHelper.class);

	public static boolean isOdd(int number) {
		// Also correct for negative numbers, where % yields -1.
		return number % 2 != 0;
	}

	public static void logAndSendPacket(PcapHandle handle, EthernetPacket sendReqeust)
			throws PcapNativeException, NotOpenException {
		log.debug("Send Packet: \n" + sendReqeust);
		handle.sendPacket(sendReqeust); // Can throw a NotOpenException
	}

	public static Optional<MacAddress> getMacAddressbyInterface(PcapNetworkInterface deviceInUse) {

		ArrayList<LinkLayerAddress> linkLayerAddresses = deviceInUse.getLinkLayerAddresses();
		// Zero addresses or several addresses give an empty result, so no MAC is picked by
		// guessing.
		if (linkLayerAddresses.size() != 1) {
			log.debug("No or more than one Link layer address found");
			return Optional.empty();
		}
		return Optional.of(MacAddress.getByAddress(linkLayerAddresses.get(0).getAddress()));
	}

	public static Optional<PcapNetworkInterface> getNetworkInterfaceByName(String name) {
		PcapNetworkInterface networkIntreface;
		try {
			// Optional.of throws NullPointerException on null, so a null lookup result also ends
			// up empty.
			networkIntreface = Pcaps.getDevByName(name);
			return Optional.of(networkIntreface);
		} catch (PcapNativeException | NullPointerException e) {
			log.error("Cannot find Network interface: " + name + " ,Error: " + e);
			return Optional.empty();
		}
	}

	public static void addDcpPacketFunctionallityToPcap4j() {
		String classname = "com.mitatro.jct.profinet.dcp.pcap4j.DcpPacket";
		try {
			// Class.forName loads DcpPacket and runs its static initialisation.
			Class.forName(classname);
		} catch (ClassNotFoundException e) {
			log.error("Could not set DCP-Packet class not found in path: " + classname);
		}
		// Tells pcap4j to decode EtherType 0x8892 payloads as DcpPacket. The property is set even
		// when loading the class failed.
		System.getProperties()
				.setProperty("org.pcap4j.packet.Packet.classFor.org.pcap4j.packet.namednumber.EtherType.0x8892",
						classname);
	}

	public static List<PcapNetworkInterface> listAllNetworkInterfaces() {
		try {
			return Pcaps.findAllDevs();
		} catch (PcapNativeException e) {
			log.error("Error list all network interfaces" + e);
		} catch (UnsatisfiedLinkError e) {
			log.error("Could not load native library, please install 'Winpcap' or 'Npcap in Winpcap compatibily mode' \n" + e);
		}
		return new ArrayList<>();
	}

}
