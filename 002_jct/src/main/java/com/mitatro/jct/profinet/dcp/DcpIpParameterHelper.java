package com.mitatro.jct.profinet.dcp;

import com.mitatro.jct.exceptions.JctResourceException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * IP option data is 12 bytes: the address at 0..3, the subnet mask at 4..7 and the gateway at
 * 8..11. This is the order in which CommandPacketGenerator writes them.
 */
public class DcpIpParameterHelper {

	private static final int IP_PARAMETER_GATEWAY_ADDRESS_END = 12;
	private static final int IP_PARAMETER_SUBNETMASK_ADDRESS_END = 8;
	private static final int IP_PARAMETER_IP_ADDRESS_END = 4;
	private static final int IP_PARAMETER_IP_ADDRESS_START = 0;

	private DcpIpParameterHelper() {
	}

	static InetAddress getIpAddressFromIpParameter(byte[] ipParameter) throws JctResourceException {
		try {
			// Without this check, Arrays.copyOfRange would zero-fill a short array and return a
			// made-up address instead of failing.
			checkParamterSize(ipParameter);
			return InetAddress
					.getByAddress(Arrays.copyOfRange(ipParameter, IP_PARAMETER_IP_ADDRESS_START, IP_PARAMETER_IP_ADDRESS_END));
		} catch (UnknownHostException e) {
			throw new JctResourceException("Could not get IP-Address from IP-Parameter: " + e);
		}
	}

	static InetAddress getSubnetMaskFromIpParameter(byte[] ipParameter) throws JctResourceException {
		try {
			checkParamterSize(ipParameter);
			return InetAddress
					.getByAddress(Arrays.copyOfRange(ipParameter, IP_PARAMETER_IP_ADDRESS_END, IP_PARAMETER_SUBNETMASK_ADDRESS_END));
		} catch (UnknownHostException e) {
			throw new JctResourceException("Could not get subnetmask from IP-Parameter: " + e);
		}
	}

	static InetAddress getDefaultGatewayFromIpParameter(byte[] ipParameter) throws JctResourceException {
		try {
			checkParamterSize(ipParameter);
			return InetAddress
					.getByAddress(Arrays.copyOfRange(ipParameter, IP_PARAMETER_SUBNETMASK_ADDRESS_END, IP_PARAMETER_GATEWAY_ADDRESS_END));
		} catch (UnknownHostException e) {
			throw new JctResourceException("Could not get default gateway from IP-Parameter: " + e);
		}
	}

	private static void checkParamterSize(byte[] ipParameter) throws JctResourceException {
		// Longer arrays are rejected as well as shorter ones.
		if (ipParameter.length != IP_PARAMETER_GATEWAY_ADDRESS_END) {
			throw new JctResourceException("IP-Paramter are not valid, array to small/big. Size: " + ipParameter.length
					+ " should be " + IP_PARAMETER_GATEWAY_ADDRESS_END);
		}
	}
}
