/*
 * Holds raw SPI message bytes as an InternalMessage, copying the array both on construction and in
 * toByteArray so callers never share the stored buffer.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;

import java.util.Arrays;

public class SpiMessage implements InternalMessage {

	private byte[] data;

	public SpiMessage(byte[] data) {
		this.data = Arrays.copyOf(data, data.length);
	}

	@Override
	public byte[] toByteArray() throws JctProtocolException {
		return Arrays.copyOf(data, data.length);
	}

	@Override
	public String toString() {
		// Bytes {0x01, 0xAB} print as "SpiMessage [data=01 AB ]", with a space after each byte.
		StringBuilder stringBuilder = new StringBuilder("SpiMessage [data=");
		for (byte b : data) {
			stringBuilder.append(String.format("%02X ", b));
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
	}
}
