/*
 * Checks whether an IPv4 address is free by broadcasting an ARP request for it and then listening
 * on the same pcap handle for replies. ipIsAvailable builds the request with arpPacketBuilder and
 * sends it through DcpHelper.logAndSendPacket. It then passes the handle to
 * waitForArpAnswersByAnotherDevice, which reads packets until a one-second deadline. A reply from
 * the MAC that sent the given DCP frame does not count as a conflict, but a reply from any other
 * sender does.
 */
package com.mitatro.jct.profinet.dcp;

import java.io.EOFException;
import java.net.InetAddress;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.packet.ArpPacket;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.namednumber.ArpHardwareType;
import org.pcap4j.packet.namednumber.ArpOperation;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.MacAddress;

public class FreeIPAdressScanner {
	private FreeIPAdressScanner() {
	}

	private static final int IP_ADDRESS_LENGTH = 4;
	private static final int HARDWARE_ADDRESS_LENGTH = 6;
	private static final Log logger = LogFactory.getLog(FreeIPAdressScanner.class);

	/**
	 * Returns false only when a qualifying reply from a different MAC arrives within 1000 ms. No
	 * reply, a reply from the DCP frame's source MAC, or an EOFException while reading all give
	 * true. Replies are read from the same handle that sent the request.
	 */
	public static boolean ipIsAvailable(
			final PcapHandle handle,
			final MacAddress hostMacAddress,
			final EthernetPacket dcpAnserToUse,
			final InetAddress ipToTest,
			final InetAddress hostIp)
					throws PcapNativeException, NotOpenException {
		DcpHelper.logAndSendPacket(handle, arpPacketBuilder(hostMacAddress, ipToTest, hostIp));
		try {
			if (waitForArpAnswersByAnotherDevice(
					handle,
					dcpAnserToUse.getHeader().getSrcAddr(),
					dcpAnserToUse.getHeader().getDstAddr(),
					1000)
					== false) {
				return true;
			} else {
				logger.warn("Ip already in use");
				return false;
			}

		} catch (EOFException e) {
			logger.error("EOF exception: " + e);
		}
		// Reached only after an EOFException, in which case the address is reported as available.
		return true;
	}

	static EthernetPacket arpPacketBuilder(
			final MacAddress hostAddress,
			final InetAddress ipUnderTest,
			final InetAddress hostIp) {
		final ArpPacket.Builder arpbuilder = new ArpPacket.Builder();
		arpbuilder.dstHardwareAddr(MacAddress.ETHER_BROADCAST_ADDRESS);
		arpbuilder.dstProtocolAddr(ipUnderTest);
		arpbuilder.hardwareAddrLength((byte) HARDWARE_ADDRESS_LENGTH);
		arpbuilder.hardwareType(ArpHardwareType.ETHERNET);
		arpbuilder.operation(ArpOperation.REQUEST);
		arpbuilder.protocolAddrLength((byte) IP_ADDRESS_LENGTH);
		arpbuilder.protocolType(EtherType.IPV4);
		arpbuilder.srcHardwareAddr(hostAddress);
		arpbuilder.srcProtocolAddr(hostIp);

		final EthernetPacket.Builder ethernetPacketBuilder = new EthernetPacket.Builder();
		ethernetPacketBuilder.dstAddr(MacAddress.ETHER_BROADCAST_ADDRESS);
		ethernetPacketBuilder.srcAddr(hostAddress);
		ethernetPacketBuilder.type(EtherType.ARP);
		// Padding lets pcap4j fill the frame up to the Ethernet minimum size, because the ARP
		// payload alone is shorter than that.
		ethernetPacketBuilder.paddingAtBuild(true);
		ethernetPacketBuilder.payloadBuilder(arpbuilder);

		final EthernetPacket ethernetPacket = ethernetPacketBuilder.build();
		return ethernetPacket;
	}

	private static boolean waitForArpAnswersByAnotherDevice(
			final PcapHandle handle,
			final MacAddress srcMacAddress,
			final MacAddress dstMacAddress,
			final int timeout)
					throws EOFException, PcapNativeException, NotOpenException {
		Packet packet;
		// timeout is in milliseconds, so 1000 gives a deadline one second after entry; the
		// deadline is checked before each read.
		long currentTime = System.currentTimeMillis();
		final long timeoutTime = currentTime + timeout;
		while (currentTime < timeoutTime) {
			currentTime = System.currentTimeMillis();
			packet = null;
			try {
				packet = handle.getNextPacketEx();
			} catch (final TimeoutException e) {
				// no packet within the read timeout, try again
			}
			if (packet == null) {
				continue;
			}
			if (packet.contains(EthernetPacket.class) == false) {
				continue;
			}
			final EthernetPacket ethernetPacket = packet
					.get(EthernetPacket.class);
			if (ethernetPacket.contains(ArpPacket.class) == false) {
				continue;
			}
			final ArpPacket arpPacket = packet.get(ArpPacket.class);
			// Skips, in order, replies whose target hardware address is broadcast, anything that
			// is not a REPLY, and replies not addressed to dstMacAddress.
			if (arpPacket.getHeader().getDstHardwareAddr()
					.equals(MacAddress.ETHER_BROADCAST_ADDRESS)) {
				continue;
			}
			if (arpPacket.getHeader().getOperation() != ArpOperation.REPLY) {
				continue;
			}
			if (arpPacket.getHeader().getDstHardwareAddr().equals(dstMacAddress) == false) {
				continue;
			}
			// A matching reply from srcMacAddress means the address belongs to the expected
			// device, so it is not a conflict. Any other sender ends the wait with true at once.
			if (arpPacket.getHeader().getSrcHardwareAddr().equals(srcMacAddress)) {
				logger.debug("IP-Address is already in use by the designated device, thats OK");
				return false;
			}
			logger.warn("IP-Address is already in use by another device - Dont use it");
			return true;

		}
		// The deadline passed without any qualifying reply.
		return false;
	}
}
