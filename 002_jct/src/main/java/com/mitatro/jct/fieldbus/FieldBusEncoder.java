/*
 * Packs a list of fieldbus types into a 32-bit flag word, and can cut that word down to its low 16
 * bits. encode sets bits in a four-byte scratch array and then folds it big-endian into an int, so
 * array index 3 lands in bits 0-7 and index 1 in bits 16-23.
 */
package com.mitatro.jct.fieldbus;

import java.util.List;

public class FieldBusEncoder {

	private static final int INDEX_OF_FIRST_BYTE = 3;
	private static final int INDEX_OF_THIRD_BYTE = 1;

	public static enum FieldBusType {
		CANOPEN, 
		ETHERCAT, 
		ETHERNET, 
		ETHERNETIP, 
		MODBUS_RTU, 
		MODBUS_TCP, 
		RS232, 
		RS485, 
		SPI2COM, 
		USB, 
		VCP;
	}

	/*
	 * Encode the physical interface list to an 4 byte int.
	 * The meanings of the bits are the encoding of the therefore needed bits in an object.
	 */
	public int encode(List<FieldBusType> busTypes) {
		byte[] encoding = { 0, 0, 0, 0 };

		// USB sets a bit in both bytes, bit 0 of index 3 and bit 3 of index 1, giving 0x0008_0001
		// on its own.
		if (busTypes.contains(FieldBusType.USB)) {
			setBitInFirstByte(encoding, 0);
			setBitInThirdByte(encoding, 3);
		}
		if (busTypes.contains(FieldBusType.RS485)) {
			setBitInFirstByte(encoding, 1);
		}
		if (busTypes.contains(FieldBusType.RS232)) {
			setBitInFirstByte(encoding, 2);
		}
		if (busTypes.contains(FieldBusType.CANOPEN)) {
			setBitInFirstByte(encoding, 3);
		}
		if (busTypes.contains(FieldBusType.ETHERNET)) {
			setBitInFirstByte(encoding, 4);
		}
		if (busTypes.contains(FieldBusType.ETHERCAT)) {
			setBitInFirstByte(encoding, 5);
		}
		if (busTypes.contains(FieldBusType.SPI2COM)) {
			setBitInFirstByte(encoding, 6);
		}
		if (busTypes.contains(FieldBusType.MODBUS_RTU)) {
			setBitInThirdByte(encoding, 0);
		}
		if (busTypes.contains(FieldBusType.MODBUS_TCP)) {
			setBitInThirdByte(encoding, 1);
		}
		if (busTypes.contains(FieldBusType.ETHERNETIP)) {
			setBitInThirdByte(encoding, 2);
		}
		if (busTypes.contains(FieldBusType.VCP)) {
			setBitInThirdByte(encoding, 4);
		}

		int retVal = 0;
		// Masking with 0xFF stops a sign-extended byte from spilling into higher bits. Indexes 0
		// and 2 are never set, so bits 8-15 and 24-31 stay zero.
		for (int i = 0; i < 4; i++) {
			retVal += (encoding[i] & 0xFF) << ((3 - i) * 8);
		}

		return retVal;
	}

	/*
	 * Returns only the lower 16 bits of the encoding, which hold the
	 * physical fieldbus information.
	 */
	public static int getPhysicalFieldBusEncoding(int encoding) {
		// With the layout from encode, this keeps the index-3 bits and drops the index-1 ones, so
		// USB's 0x0008_0001 becomes 0x0001.
		return encoding & 0x0000_FFFF;
	}

	private void setBitInFirstByte(byte[] encoding, int bitNumber) {
		encoding[INDEX_OF_FIRST_BYTE] |= 1 << bitNumber;
	}

	private void setBitInThirdByte(byte[] encoding, int bitNumber) {
		encoding[INDEX_OF_THIRD_BYTE] |= 1 << bitNumber;
	}

}
