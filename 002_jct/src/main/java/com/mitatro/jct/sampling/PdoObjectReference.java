/*
 * Value object pairing an OD address with the length of its mapped data. Both equals and hashCode
 * depend on exactly these two fields, so instances work as map keys and set elements.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.enums.Length;

/**
 * Class for storing PDO Mapping objects: an OD address together with the
 * length of the mapped data.
 */
public class PdoObjectReference {

	private final OdAddress odAddress;

	private final Length length;

	public PdoObjectReference(OdAddress odAddress, Length length) {
		this.odAddress = odAddress;
		this.length = length;
	}

	public OdAddress getOdAddress() {
		return odAddress;
	}

	public Length getLength() {
		return length;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 0, which matches equals treating two null addresses as equal.
		result = prime * result + ((length == null) ? 0 : length.hashCode());
		result = prime * result + ((odAddress == null) ? 0 : odAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing classes means a subclass instance never equals a PdoObjectReference, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PdoObjectReference other = (PdoObjectReference) obj;
		// Length is compared by reference, which matches value equality only if each length value
		// has a single instance, as enum constants do.
		if (length != other.length) {
			return false;
		}
		if (odAddress == null) {
			if (other.odAddress != null) {
				return false;
			}
		} else if (!odAddress.equals(other.odAddress)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PdoObjectReference [odAddress=" + odAddress + ", length=" + length + "]";
	}

}
