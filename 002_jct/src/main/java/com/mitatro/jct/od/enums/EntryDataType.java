/*
 * Enumerates entry data types, each with a numeric structure code, a byte Length and integer and
 * signed flags. fromCode maps a numeric code back to its constant.
 */
package com.mitatro.jct.od.enums;

import com.mitatro.jct.exceptions.JctProtocolException;

public enum EntryDataType {

	/**
	 * Constants built with the two-argument constructor (BOOL, STRING, OCTET_STRING, DOMAIN) get
	 * their stated Length and report neither integer nor signed. REAL32 is four bytes, signed but
	 * not integer.
	 */
	BOOL(1, Length.UNKNOWN), S8(2, Length.ONE_BYTE, true, true), S16(3, Length.TWO_BYTES, true, true), S32(4, Length.FOUR_BYTES, true, true), U8(5, Length.ONE_BYTE, true, false), U16(6,
		Length.TWO_BYTES, true, false), U32(7, Length.FOUR_BYTES, true, false), REAL32(8, Length.FOUR_BYTES, false, true), STRING(9, Length.UNKNOWN), OCTET_STRING(0x0A, Length.UNKNOWN), DOMAIN(0x0F,
			Length.UNKNOWN);

	private long dataObjectStructureCode;

	private boolean isInteger;

	private boolean isSigned;

	private Length dataTypeLength;

	private EntryDataType(long dataObjectStructureCode, Length dataTypeLength) {
		this(dataObjectStructureCode, dataTypeLength, false, false);
	}

	private EntryDataType(long dataObjectStructureCode, Length dataTypeLength, boolean isInteger, boolean isSigned) {
		this.dataObjectStructureCode = dataObjectStructureCode;
		this.dataTypeLength = dataTypeLength;
		this.isInteger = isInteger;
		this.isSigned = isSigned;
	}

	public long getDataObjectStructureCode() {
		return this.dataObjectStructureCode;
	}

	public Length getLength() {
		return this.dataTypeLength;
	}

	public boolean isInteger() {
		return this.isInteger;
	}

	public boolean isSigned() {
		return this.isSigned;
	}

	/**
	 * Linear search over values(). An unmatched code such as 0x0B throws JctProtocolException,
	 * with the code printed in hex, padded to at least two digits.
	 */
	public static EntryDataType fromCode(long code) throws JctProtocolException {
		for (EntryDataType edt : values()) {
			if (edt.dataObjectStructureCode == code)
				return edt;
		}
		throw new JctProtocolException(String.format("Unknown datatype: %02X", code));
	}
}
