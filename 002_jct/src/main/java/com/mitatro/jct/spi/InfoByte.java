/*
 * Wraps one info byte value, kept as a short after narrowing.
 */
package com.mitatro.jct.spi;

public class InfoByte {
	private final short value;

	public InfoByte(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}
}
