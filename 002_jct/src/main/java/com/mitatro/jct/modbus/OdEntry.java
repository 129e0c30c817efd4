/*
 * Holds one object-dictionary entry parsed from an array read: its index, subindex, size and
 * either a numeric or a string value. `OdDelegateModbus` reads the numeric value and treats its
 * absence as a string entry.
 */
package com.mitatro.jct.modbus;

import java.util.Optional;

public class OdEntry {

	private int				index;
	private int				subIndex;
	private int				size;
	/**
	 * Both values start empty. `setValue` fills only the numeric one, and `setSValue` fills only
	 * the string one.
	 */
	private Optional<Long>	lValue	= Optional.empty();
	private Optional<String>	sValue	= Optional.empty();

	public OdEntry() {

	}

	public OdEntry(int index, int subindex, int size) {
		this.index = index;
		this.subIndex = subindex;
		this.size = size;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder("OdObject[");
		// The index is printed as four hex digits and the subindex as two; for example index 4096,
		// subindex 1 gives "Index: 0x1000, Subindex: 0x01".
		sb.append(String.format("Index: 0x%04X, ", index));
		sb.append(String.format("Subindex: 0x%02X, ", subIndex));
		sb.append("length: " + size);
		// When both values are set, only the numeric one is shown.
		if (lValue.isPresent())
			sb.append(", value: " + lValue.get() + "]");
		else if (sValue.isPresent())
			sb.append(", string: " + sValue.get() + "]");
		else
			sb.append(", no value]");

		return sb.toString();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setValue(long value) {
		this.lValue = Optional.of(value);
	}

	public Optional<Long> getlValue() {
		return lValue;
	}

	public void setLValue(Optional<Long> lValue) {
		this.lValue = lValue;
	}

	public Optional<String> getSValue() {
		return sValue;
	}

	public void setSValue(Optional<String> sValue) {
		this.sValue = sValue;
	}

}
