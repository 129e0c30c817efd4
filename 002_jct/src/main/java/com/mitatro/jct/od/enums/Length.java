/*
 * Byte sizes from one to four, plus UNKNOWN, with conversions from byte counts, bit counts and
 * constant names.
 */
package com.mitatro.jct.od.enums;

import java.text.ParseException;

public enum Length {

	/**
	 * UNKNOWN has length 0, so fromByteSize(0) and fromBitSize(0) both return UNKNOWN.
	 */
	ONE_BYTE(1), TWO_BYTES(2), THREE_BYTES(3), FOUR_BYTES(4), UNKNOWN(0);

	private int length;

	private Length(int length) {
		this.length = length;
	}

	public int getLength() {
		return this.length;
	}

	public static Length fromByteSize(int lengthInBytes) {
		for (Length l : values()) {
			if (l.length == lengthInBytes)
				return l;
		}

		throw new IllegalArgumentException("Cannot convert following byte length as Length enum: " + lengthInBytes);
	}

	/**
	 * Bit counts not divisible by eight are rejected. For example, 16 gives TWO_BYTES, 12 throws
	 * here, and 40 throws in fromByteSize because five bytes has no constant.
	 */
	public static Length fromBitSize(int lengthInBits) {
		if (lengthInBits % 8 != 0)
			throw new IllegalArgumentException("Cannot convert following bit length as Length enum: " + lengthInBits);

		return fromByteSize(lengthInBits / 8);
	}

	/**
	 * Only the four sized names are accepted. "UNKNOWN" throws ParseException with error offset 0,
	 * and a null str throws NullPointerException at the first equals call.
	 */
	public static Length fromString(String str) throws ParseException {
		if (str.equals("ONE_BYTE"))
			return ONE_BYTE;
		if (str.equals("TWO_BYTES"))
			return TWO_BYTES;
		if (str.equals("THREE_BYTES"))
			return THREE_BYTES;
		if (str.equals("FOUR_BYTES"))
			return FOUR_BYTES;
		throw new ParseException(String.format("The given string \"%s\" can't get converted to a Length.", str), 0);
	}
}
