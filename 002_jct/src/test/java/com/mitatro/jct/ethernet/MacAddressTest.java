/*
 * Checks MacAddress parsing and printing. Colon and dash forms in either letter case parse to
 * equal addresses, toString prints upper-case hex with dashes, and values round-trip through the
 * string and the six-byte form. Wrong group counts, non-hex digits, empty or null text, and null
 * or short byte arrays raise JctProtocolException.
 */
package com.mitatro.jct.ethernet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mitatro.jct.exceptions.JctProtocolException;

import org.junit.jupiter.api.Test;

class MacAddressTest {

	@Test
	void colonAndDashFormsAreTheSameAddressAndPrintWithDashes() throws JctProtocolException {
		MacAddress colon = MacAddress.fromString("00:1a:22:33:44:F5");
		assertEquals(MacAddress.fromString("00-1A-22-33-44-f5"), colon);
		assertEquals("00-1A-22-33-44-F5", colon.toString());
		// The printed dash form must parse back to an equal address.
		assertEquals(colon, MacAddress.fromString(colon.toString()));
		assertArrayEquals(new byte[] { 0x00, 0x1A, 0x22, 0x33, 0x44, (byte) 0xF5 }, colon.toBytes());
		assertEquals(colon, MacAddress.fromBytes(colon.toBytes()));
	}

	@Test
	void malformedAddressesAreRejected() {
		// Five groups, seven groups, a non-hex digit, empty text and null. The message
		// String.valueOf(bad) names the failing input, as "null" for null.
		for (String bad : new String[] { "00:11:22:33:44", "00:11:22:33:44:55:66", "0g:11:22:33:44:55", "", null }) {
			assertThrows(JctProtocolException.class, () -> MacAddress.fromString(bad), String.valueOf(bad));
		}
		assertThrows(JctProtocolException.class, () -> MacAddress.fromBytes(null));
		// Five bytes, one short of the six a MAC address holds.
		assertThrows(JctProtocolException.class, () -> MacAddress.fromBytes(new byte[5]));
	}
}
