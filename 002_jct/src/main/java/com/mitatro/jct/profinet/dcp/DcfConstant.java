package com.mitatro.jct.profinet.dcp;

import org.pcap4j.util.MacAddress;

public class DcfConstant {

	private DcfConstant() {
	}

	public static final MacAddress DCF_MULITCAST_ADDRESS = MacAddress.getByName("01:0e:cf:00:00:00");

	/**
	 * Milliseconds to wait for one device's set response.
	 */
	public static final int TIMEOUT_WAIT_FOR_ANSER = 1500;
	/**
	 * Milliseconds spent collecting identify replies.
	 */
	public static final int WAIT_FOR_ANSER = 1000;
}
