/*
 * Maps each short ZK-USB-CAN type name, such as i16 or vs, to its object dictionary EntryDataType.
 */
package com.mitatro.jct.zkusb;

import com.mitatro.jct.od.enums.EntryDataType;

import java.util.Arrays;
import java.util.Optional;

public enum ZkUsbCanDatatype {

	SIGNED8("i8", EntryDataType.S8),
	SIGNED16("i16", EntryDataType.S16),
	SIGNED32("i32", EntryDataType.S32),
	UNSIGNED8("u8", EntryDataType.U8),
	UNSIGNED16("u16", EntryDataType.U16),
	UNSIGNED32("u32", EntryDataType.U32),
	OCTED_STRING("os", EntryDataType.OCTET_STRING),
	DOMAIN("d", EntryDataType.DOMAIN),
	VISUAL_STRING("vs", EntryDataType.STRING)
	;

	private String name;
	private EntryDataType entryDatatype;

	private ZkUsbCanDatatype(final String name,EntryDataType entryDatatype){
		this.name = name;
		this.entryDatatype = entryDatatype;
	}

	public String getName() {
		return name;
	}

	public EntryDataType getEntryDataType(){
		return entryDatatype;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose EntryDataType is the
	 * given one; a type with no constant, or null, gives an empty Optional.
	 */
	public static Optional<ZkUsbCanDatatype> getZkUsbCanDatatypeByEntryDatatype(EntryDataType value) {
		return Arrays.stream(ZkUsbCanDatatype.values())
				.filter(domainStatus -> domainStatus.entryDatatype == value).findFirst();
	}
}
