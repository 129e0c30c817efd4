/*
 * Works out the total length of an SPI message from its header.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.List;
import java.util.Optional;

public class SpiUtil {

	private static final int MINIMUM_LENGTH = 4;

	public static Optional<Integer> calculateMessageLength(List<Byte> data) throws JctProtocolException {
		return calculateMessageLength(ArrayUtil.toPrimitiveByteArray(data));
	}

	public static Optional<Integer> calculateMessageLength(byte[] data) throws JctProtocolException {
		// Four bytes or fewer yield empty, so the data must hold at least one byte past the header
		// before a length is reported.
		if (data.length <= MINIMUM_LENGTH) {
			return Optional.empty();
		}

		// bytes 2 and 3 hold the payload length, high byte first
		byte[] tmp = { data[2], data[3] };

		// Adds the four header bytes: length bytes 0x01, 0x00 give 256 + 4 = 260.
		return Optional.of(ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(tmp) + MINIMUM_LENGTH);
	}

	private SpiUtil() {
		throw new AssertionError("Utility class");
	}
}
