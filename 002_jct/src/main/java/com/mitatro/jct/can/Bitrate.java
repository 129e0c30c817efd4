package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctProtocolException;

/**
 * Standard bit rates for CANopen.
 * 
 */
public enum Bitrate {

	/**
	 * Declaration order matters only to fromValue, which scans values() in this order; each kbit
	 * rate appears once, so the first match is the only match.
	 */
	CIA_10_KBIT(10, 0x81), // 0x0081
	CIA_20_KBIT(20, 0x82), // 0x0082
	CIA_50_KBIT(50, 0x83), // 0x0083
	CIA_125_KBIT(125, 0x84), // 0x0084
	CIA_250_KBIT(250, 0x85), // 0x0085
	CIA_500_KBIT(500, 0x86), // 0x0086
	CIA_800_KBIT(800, 0x87), // 0x0087
	CIA_1000_KBIT(1000, 0x88), // 0x0088

	/**
	 * Pseudo speed to enable connections without connected CAN.
	 */
	INVALID(0, 0x00);

	private final int rateKb;
	private final int odCode;

	private Bitrate(int rateKb, int odCode) {
		this.rateKb = rateKb;
		this.odCode = odCode;
	}

	/**
	 * @return The speed in kb.
	 */
	public int getRateKb() {
		return rateKb;
	}

	/**
	 * @return The raw value as saved in the OD.
	 */
	public int getOdCode() {
		return odCode;
	}

	/**
	 * @param rateKb
	 *            A speed in kb.
	 * @return The corresponding enum value if any
	 * @throws JctProtocolException
	 *             If an invalid value is given.
	 */
	public static Bitrate fromValue(int rateKb) throws JctProtocolException {

		// Looks up by rate in kbit, not by OD code; 0 returns INVALID rather than throwing.
		for (Bitrate b : Bitrate.values()) {
			if (b.rateKb == rateKb)
				return b;
		}

		throw new JctProtocolException(String.format("The given value (%d kb) is not a supported bit rate", rateKb));
	}

}
