package com.mitatro.jct.profinet.dcp;

import com.mitatro.jct.profinet.dcp.pcap4j.BlockInfo;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpOption;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpOptionType;
import com.mitatro.jct.profinet.dcp.pcap4j.DcpPacket;
import com.mitatro.jct.profinet.dcp.pcap4j.Etype;
import com.mitatro.jct.profinet.dcp.pcap4j.FrameId;
import com.mitatro.jct.profinet.dcp.pcap4j.ServiceId;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.MacAddress;

/**
 * Builds the DCP requests that DcpConfigurator sends. Every request uses transaction number 1 and
 * response timeout 1.
 */
public class CommandPacketGenerator {

	private static final int OPTION_LENGTH_DEFAULT = 4;
	private static final int BLOCK_INFO_LENGHT = 2;

	private CommandPacketGenerator() {}

	static EthernetPacket generateEthernetDcpPacket(DcpPacket.Builder dcpBuilder, MacAddress srcMacAddress,
			MacAddress dstMacAddress) {
		EthernetPacket.Builder ethernetPacketBuilder = new EthernetPacket.Builder();
		ethernetPacketBuilder.dstAddr(dstMacAddress);
		ethernetPacketBuilder.srcAddr(srcMacAddress);
		ethernetPacketBuilder.type(EtherType.getInstance(Etype.PROFINET.value()));
		// Short DCP payloads would fall below the Ethernet minimum frame size, so the frame is
		// padded when it is built.
		ethernetPacketBuilder.paddingAtBuild(true);
		ethernetPacketBuilder.payloadBuilder(dcpBuilder);
		return ethernetPacketBuilder.build();
	}

	static DcpPacket.Builder generateDcpRequestAllCommand() {
		ArrayList<DcpOption> options = new ArrayList<>();

		// The identify-all option has no data and block length 0, so dataLength comes to 0 + 4 =
		// 4.
		DcpOption requestAllOption = new DcpOption(DcpOptionType.ALL_SELECTOR_REQUEST_ALL, 0, BlockInfo.RESERVED,
				ArrayUtils.EMPTY_BYTE_ARRAY);

		options.add(requestAllOption);

		DcpPacket.Builder dcpBuilder = new DcpPacket.Builder();
		return dcpBuilder.frameId(FrameId.DCP_IDENTIFY_REQ_PDU).serviceId(ServiceId.IDENTIFY_REQUEST)
				.transactionNumber(1).respondsTimeout(1).dataLength(calculatDataLengthFromOptions(options))
				.option(options);
	}

	static DcpPacket.Builder generateBlinkCommand() {
		ArrayList<DcpOption> options = new ArrayList<>();

		// Block length 4 covers the block info and the two signal bytes, so dataLength comes to 4 +
		// 4 = 8.
		DcpOption blink = new DcpOption(DcpOptionType.CONTROL_SIGNAL, OPTION_LENGTH_DEFAULT, BlockInfo.RESERVED,
				new byte[] { 0, 1 });

		options.add(blink);

		DcpPacket.Builder dcpBuilder = new DcpPacket.Builder();
		return dcpBuilder.frameId(FrameId.DCP_GET_SET_PDU).serviceId(ServiceId.SET_REQUEST).transactionNumber(1)
				.respondsTimeout(1).option(options).dataLength(calculatDataLengthFromOptions(options));
	}

	static DcpPacket.Builder generateFactoryResetCommand() {
		ArrayList<DcpOption> options = new ArrayList<>();

		// A block length of 2 holds only the block info, so these two options give (2 + 4) * 2 =
		// 12.
		DcpOption reset = new DcpOption(DcpOptionType.CONTROL_FACTORY_RESET, BLOCK_INFO_LENGHT, BlockInfo.RESERVED,
				ArrayUtils.EMPTY_BYTE_ARRAY);

		DcpOption controlStop = new DcpOption(DcpOptionType.CONTROL_STOP, BLOCK_INFO_LENGHT, BlockInfo.RESERVED,
				ArrayUtils.EMPTY_BYTE_ARRAY);

		options.add(reset);
		options.add(controlStop);

		DcpPacket.Builder dcpBuilder = new DcpPacket.Builder();
		return dcpBuilder.frameId(FrameId.DCP_GET_SET_PDU).serviceId(ServiceId.SET_REQUEST).transactionNumber(1)
				.respondsTimeout(1).option(options).dataLength(calculatDataLengthFromOptions(options));
	}

	static DcpPacket.Builder generateDcpSetIpAndNamePacketBuilder(InetAddress ipAddress, InetAddress gateway,
			InetAddress subnetMask, String nameOfDevice, boolean savePermanent) {
		ArrayList<DcpOption> options = new ArrayList<>();
		// Both the name and the IP option use this block info, so they are either both saved
		// permanently or neither is.
		BlockInfo saveOption = savePermanent ? BlockInfo.IP_SET : BlockInfo.RESERVED;

		// The order address, mask, gateway must match the offsets DcpIpParameterHelper reads back.
		// Three IPv4 addresses give 12 bytes.
		byte[] ipParameter = ArrayUtils.addAll(ArrayUtils.addAll(ipAddress.getAddress(), subnetMask.getAddress()),
				gateway.getAddress());

		// Block length is the data plus 2 block-info bytes: 12 + 2 = 14.
		DcpOption setIp = new DcpOption(DcpOptionType.IP_PARAMETER, ipParameter.length + 2, saveOption, ipParameter);

		DcpOption setName = new DcpOption(DcpOptionType.DEVICE_PROPERTIES_NAME_OF_STATION,
				nameOfDevice.getBytes(Charset.forName("UTF-8")).length + BLOCK_INFO_LENGHT, saveOption,
				nameOfDevice.getBytes(Charset.forName("UTF-8")));

		options.add(setName);
		options.add(setIp);

		DcpPacket.Builder dcpBuilder = new DcpPacket.Builder();
		return dcpBuilder.frameId(FrameId.DCP_GET_SET_PDU).serviceId(ServiceId.SET_REQUEST).transactionNumber(1)
				.respondsTimeout(1).option(options).dataLength(calculatDataLengthFromOptions(options));
	}

	/**
	 * Adds each option's block length plus its 4-byte option header and rounds the running total
	 * up to even. Example: the name "abc" gives 3 + 2 + 4 = 9, padded to 10. The IP option then
	 * adds 14 + 4, for a total of 28.
	 */
	private static int calculatDataLengthFromOptions(ArrayList<DcpOption> options) {
		int dataLenght = 0;
		for (DcpOption option : options) {
			// The total is even again after every block, so padding the total pads exactly the
			// block just added.
			dataLenght += option.blockLength() + OPTION_LENGTH_DEFAULT;
			if (DcpHelper.isOdd(dataLenght)) {
				// Blocks are padded to an even length
				dataLenght++;
			}
		}
		return dataLenght;
	}
}
