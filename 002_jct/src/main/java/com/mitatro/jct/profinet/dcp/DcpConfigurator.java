package com.mitatro.jct.profinet.dcp;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.profinet.ProfinetDevices;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpOption;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpOptionType;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpPacket;
import com.mitatro.jct.profinet.dcp.pcap4j.ServiceId;

import java.io.EOFException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.util.MacAddress;

public class DcpConfigurator {

	private static final Log logger = LogFactory.getLog(DcpConfigurator.class);
	private PcapHandle handle;
	private MacAddress hostMacAddress;
	private static final String COULD_NOT_SEND_DCP_PACKET = "Could not send DCP-Packet: ";

	/**
	 * This must run before the handle delivers frames. Otherwise DCP frames are not decoded as
	 * DcpPacket, and every filter below drops them.
	 */
	public DcpConfigurator(PcapHandle handle, MacAddress hostMacAddress) {
		DcpHelper.addDcpPacketFunctionallityToPcap4j();
		this.handle = handle;
		this.hostMacAddress = hostMacAddress;
	}

	/*
	 * Public methods
	 */
	public List<ProfinetDevices> listAllProfinetDevices() throws JctResourceException {
		logger.debug("List all devices");
		// Blocks for about WAIT_FOR_ANSER ms while replies are collected.
		List<EthernetPacket> returnedMsg = sendIndentifyAll();

		List<ProfinetDevices> listOfDevices = new ArrayList<>();
		for (EthernetPacket message : returnedMsg) {
			// An IP option whose data is not exactly 12 bytes throws here and aborts the whole
			// listing.
			listOfDevices.add(getProfinetDeviceInfoFromEthernetPacket(message));
		}
		return listOfDevices;
	}

	public boolean setDeviceProperties(MacAddress targetMacAddress, InetAddress ipAddress, InetAddress standardGateway,
			InetAddress subNetMask, String deviceName, boolean savePermanent) throws JctResourceException {
		logger.debug("Set properties for device: " + targetMacAddress);
		EthernetPacket sendSetReqeust = CommandPacketGenerator.generateEthernetDcpPacket(
				CommandPacketGenerator.generateDcpSetIpAndNamePacketBuilder(ipAddress, standardGateway, subNetMask,
						deviceName, savePermanent),
				hostMacAddress, targetMacAddress);

		try {
			DcpHelper.logAndSendPacket(handle, sendSetReqeust);
		} catch (PcapNativeException | NotOpenException e) {
			throw new JctResourceException(COULD_NOT_SEND_DCP_PACKET + e);
		}

		// Any SET response from the target MAC within TIMEOUT_WAIT_FOR_ANSER ms counts as success.
		// The content of the response is not inspected.
		boolean propertiesSet = waitForDcpAnswersWithContent(handle, ServiceId.SET_RESPOND, targetMacAddress);

		if (!propertiesSet) {
			logger.error("Could not set properties, no answer from device");
			return false;
		}

		logger.debug("Properties Set!");
		return true;
	}

	public void sendblinkDevice(MacAddress targetMacAddress) throws JctResourceException {
		logger.debug("Blick device: " + targetMacAddress);
		EthernetPacket sendSetReqeust = CommandPacketGenerator
				.generateEthernetDcpPacket(CommandPacketGenerator.generateBlinkCommand(), hostMacAddress, targetMacAddress);
		try {
			DcpHelper.logAndSendPacket(handle, sendSetReqeust);
		} catch (PcapNativeException | NotOpenException e) {
			throw new JctResourceException(COULD_NOT_SEND_DCP_PACKET + e);
		}
	}

	public boolean resetToFactory(MacAddress targetMacAddress) throws JctResourceException {
		logger.debug("Reset device to factory device: " + targetMacAddress);
		EthernetPacket sendSetReqeust = CommandPacketGenerator
				.generateEthernetDcpPacket(CommandPacketGenerator.generateFactoryResetCommand(), hostMacAddress, targetMacAddress);
		try {
			DcpHelper.logAndSendPacket(handle, sendSetReqeust);
		} catch (PcapNativeException | NotOpenException e) {
			throw new JctResourceException(COULD_NOT_SEND_DCP_PACKET + e);
		}
		boolean resetSuccuessfull = waitForDcpAnswersWithContent(handle, ServiceId.SET_RESPOND, targetMacAddress);
		if (!resetSuccuessfull) {
			logger.error("Could not reset to factory, no answer from device");
			return false;
		}
		logger.debug("Device reset to factory: " + targetMacAddress);
		return true;
	}

	/*
	 * Private methods
	 */

	private List<EthernetPacket> listAllProfinetDevicesAsEthernetPacket() throws PcapNativeException, NotOpenException {
		DcpPacket.Builder dcpBuilder = CommandPacketGenerator.generateDcpRequestAllCommand();

		// Sent to the DCP multicast address so that every device on the segment answers.
		EthernetPacket sendReqeust = CommandPacketGenerator.generateEthernetDcpPacket(dcpBuilder, hostMacAddress, DcfConstant.DCF_MULITCAST_ADDRESS);
		DcpHelper.logAndSendPacket(handle, sendReqeust);

		try {
			return (waitForDcpAnswers(DcfConstant.WAIT_FOR_ANSER));
		} catch (EOFException e) {
			// EOF on the handle ends collection with no devices instead of an error.
			logger.error("EOF exception: " + e);
			return new ArrayList<>();
		}
	}

	private List<EthernetPacket> sendIndentifyAll() throws JctResourceException {
		try {
			return listAllProfinetDevicesAsEthernetPacket();
		} catch (PcapNativeException e) {
			throw new JctResourceException("Error using ethernet (Profinet) network interface", e);
		} catch (NotOpenException e) {
			throw new JctResourceException("Error using ethernet (Profinet) network interface, interface seems closed",
					e);
		}
	}

	private ProfinetDevices getProfinetDeviceInfoFromEthernetPacket(EthernetPacket message)
			throws JctResourceException {
		if (!message.contains(DcpPacket.class)) {
			throw new JctResourceException("No DCP message");
		}
		DcpPacket dcpPacket = message.get(DcpPacket.class);
		List<DcpOption> options = dcpPacket.getHeader().getOption();

		// These stay null, and the names stay empty, when a reply lacks the matching option.
		InetAddress ipAddress = null;
		InetAddress subnetMask = null;
		InetAddress defaultGateway = null;
		String deviceName = "";
		String deviceType = "";

		for (DcpOption option : options) {
			if (option.getOption() == DcpOptionType.IP_PARAMETER) {
				byte[] ipParameter = option.getRawData();
				ipAddress = DcpIpParameterHelper.getIpAddressFromIpParameter(ipParameter);
				subnetMask = DcpIpParameterHelper.getSubnetMaskFromIpParameter(ipParameter);
				defaultGateway = DcpIpParameterHelper.getDefaultGatewayFromIpParameter(ipParameter);
			}

			if (option.getOption() == DcpOptionType.DEVICE_PROPERTIES_NAME_OF_STATION) {
				deviceName = new String(option.getRawData(), StandardCharsets.UTF_8);
			}

			if (option.getOption() == DcpOptionType.DEVICE_PROPERTIES_DEVICE_VENDOR) {
				deviceType = new String(option.getRawData(), StandardCharsets.UTF_8);
			}
		}

		// The MAC comes from the Ethernet source of the reply, not from the DCP payload.
		return new ProfinetDevices(deviceName, message.getHeader().getSrcAddr(), ipAddress, subnetMask, defaultGateway,
				deviceType);
	}

	/**
	 * Collects every DCP frame addressed to this host until the deadline. The deadline is only
	 * checked between reads, so a blocking read can run past it.
	 */
	private List<EthernetPacket> waitForDcpAnswers(int timeToWaitForAnser)
			throws EOFException, PcapNativeException, NotOpenException {
		List<EthernetPacket> dcpReturnList = new ArrayList<>();
		long currentTime = System.currentTimeMillis();

		long timeoutTime = currentTime + timeToWaitForAnser;
		while (currentTime < timeoutTime) {
			currentTime = System.currentTimeMillis();
			Packet packet = null;
			try {
				packet = handle.getNextPacketEx();
				logger.trace("Packet received: " + packet);
			} catch (TimeoutException e) {
				continue;
			}
			if (packet == null) {
				continue;
			}
			if (packet.contains(EthernetPacket.class)) {
				EthernetPacket ethernetPacket = packet.get(EthernetPacket.class);
				if (!ethernetPacket.contains(DcpPacket.class)) {
					continue;
				}
				MacAddress dstAddress = ethernetPacket.getHeader().getDstAddr();
				// Compares the string forms. This drops our own multicast request and frames meant
				// for other hosts.
				if (dstAddress.toString().equals(hostMacAddress.toString())) {
					// Is my packet
					dcpReturnList.add(ethernetPacket);
				}
			}
		}

		return dcpReturnList;
	}

	/**
	 * DcpResultTask has no deadline of its own, so it runs on a separate thread and is bounded
	 * here by TIMEOUT_WAIT_FOR_ANSER.
	 */
	private boolean waitForDcpAnswersWithContent(PcapHandle handle, ServiceId serviceId, MacAddress srcMacAddress) {

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<EthernetPacket> future = executor.submit(new DcpResultTask(handle, serviceId, srcMacAddress));

		try {
			logger.debug("Wait for DCP Result");

			EthernetPacket dcpReply = future.get(DcfConstant.TIMEOUT_WAIT_FOR_ANSER, TimeUnit.MILLISECONDS);
			logger.debug("Packet Received: " + dcpReply);
			executor.shutdownNow();
			// The task returns null only when cancelled, which get reports by throwing, so a packet
			// here means success.
			return dcpReply != null;
		} catch (TimeoutException |ExecutionException e) {
			// ExecutionException wraps read errors inside the task, such as a closed handle or
			// EOF. These count as no answer, the same as a timeout. cancel(true) interrupts the
			// task, which is still looping.
			future.cancel(true);
			if (!executor.isShutdown()) {
				executor.shutdownNow();
			}
			logger.debug("No DCP result returned");
			return false;
		} catch (InterruptedException e) {
			logger.warn("Thread was interruped unexpecally");
			future.cancel(true);
			executor.shutdownNow();
			// Restores the interrupt flag so the caller can see it.
			Thread.currentThread().interrupt();
			return false;
		}
	}

}
