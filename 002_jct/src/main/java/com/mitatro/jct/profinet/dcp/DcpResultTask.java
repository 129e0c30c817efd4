package com.mitatro.jct.profinet.dcp;

import com.mitatro.jct.profinet.dcp.pcap4j.DcpPacket;
import com.mitatro.jct.profinet.dcp.pcap4j.ServiceId;

import java.io.EOFException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.util.MacAddress;

/**
 * Waits for the first DCP frame from srcMacAddress that carries the given service id. It has no
 * deadline of its own; the caller bounds it with Future.get and cancels it.
 */
public class DcpResultTask implements Callable<EthernetPacket> {

	private PcapHandle handle;

	private ServiceId serviceId;

	private MacAddress srcMacAddress;

	public DcpResultTask(PcapHandle handle, ServiceId serviceId, MacAddress srcMacAddress) {
		this.handle = handle;
		this.serviceId = serviceId;
		this.srcMacAddress = srcMacAddress;
	}

	@Override
	public EthernetPacket call() throws NotOpenException, PcapNativeException, EOFException {
		// Leaves by returning a match, by an exception from the handle, or when cancelled.
		while(!Thread.currentThread().isInterrupted()) {

			Packet packet = null;
			try {
				packet = handle.getNextPacketEx();
			} catch (TimeoutException e) {
				// A read timeout just retries until the caller cancels the task.
				continue;
			}

			if (packet == null) {
				continue;
			}
			if (packet.contains(EthernetPacket.class)) {
				EthernetPacket ethernetPacket = packet.get(EthernetPacket.class);
				// Filtering on the source drops our own request, whose source is the host.
				if (!ethernetPacket.getHeader().getSrcAddr().equals(srcMacAddress)) {
					continue;
				} else {
					if (!ethernetPacket.contains(DcpPacket.class)) {
						continue;
					}
					DcpPacket dcpPacket = packet.get(DcpPacket.class);
					if (!(dcpPacket.getHeader().getServiceId().equals(serviceId))) {
						continue;
					} else {
						return ethernetPacket;
					}
				}
			}
		}
		return null;
	}
}
