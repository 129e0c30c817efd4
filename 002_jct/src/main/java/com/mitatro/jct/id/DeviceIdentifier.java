package com.mitatro.jct.id;

import com.mitatro.jct.exceptions.JctProtocolException;

/**
 * The unique identifier definitions of a device connected. It is composed of:
 * <ul>
 * <li>The unique UID provided by the Firmware application if any.</li>
 * <li>The unique UID provided by the Firmware bootloader if any.</li>
 * <li>The devices's SerialNo.</li>
 * </ul>
 * The identifier MAY contain both, a UID and a SerialNo.
 */
public class DeviceIdentifier {

	/** The undefined string. */
	public static final String UNDEFINED_STRING = "";

	/** The undefined Product code. */
	public static final long UNDEFINED_PRODUCT_CODE = -1;

	/** The identifier's serial number. */
	private String serialNumber = UNDEFINED_STRING;

	/** The identifier's uniqueId representation. */
	private String uniqueId = UNDEFINED_STRING;

	/**
	 * Default constructor
	 */
	public DeviceIdentifier() {
		// Do nothing.
	}

	/**
	 * Constructs a identifier with the specified information.
	 * @param uniqueId device unique ID
	 * @param serialNumber device serial number
	 */
	public DeviceIdentifier(String uniqueId, String serialNumber) {
		// Both values must be non-null. matches() and toString() call methods on them directly.
		this.serialNumber = serialNumber;
		this.uniqueId = uniqueId;
	}

	/**
	 * Returns true if the identifier may be used to identify, false
	 * otherwise. At least one information should be set.
	 * @return true if identifier is usable
	 */
	public boolean isUsable() {
		// A whitespace-only value counts as set here, because only the exact empty string means
		// undefined.
		if (!UNDEFINED_STRING.equals(this.serialNumber)) {
			return true;
		}
		if (!UNDEFINED_STRING.equals(this.uniqueId)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the unique identifier
	 * @return uid
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/** {@link #uniqueId}
	 * @see DeviceIdentifier#getUniqueId() */
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/** {@link #serialNumber}
	 * @see DeviceIdentifier#getSerialNumber() */
	public String getSerialNumber() {
		return serialNumber;
	}

	/** {@link #serialNumber}
	 * @see DeviceIdentifier#getSerialNumber() */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns true if the current information of this identifier is sufficient
	 * to determine the specified identifier is the same. Therefore a correct
	 * unique Id, or serial number is required.
	 * @param other the other device identifier; cannot be null
	 * @return true if the {@code other} device is likely the same, false
	 *         otherwise.
	 */
	public boolean matches(DeviceIdentifier other) {
		// The unique ID decides first. Equal IDs match, and differing IDs reject even when the
		// serial numbers agree. Serial numbers are consulted only when either side lacks a unique
		// ID. If both keys are missing on either side, the result is false.
		if (compareStrings(this.uniqueId, other.uniqueId) > 0) {
			return true;
		} else if (compareStrings(this.uniqueId, other.uniqueId) < 0) {
			return false;
		} else if (compareStrings(this.serialNumber, other.serialNumber) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Ensures the identifier is usable.
	 * @param identifier the identifier to test
	 * @throws JctProtocolException if the information misses
	 */
	public void ensureUsableOrThrow(DeviceIdentifier identifier) throws JctProtocolException {
		// Tests the argument, not this instance. It uses the same rule as isUsable: only an
		// exactly empty string counts as missing.
		if (!identifier.getUniqueId().isEmpty()) {
			return;
		}
		if (!identifier.getSerialNumber().isEmpty()) {
			return;
		}

		throw new JctProtocolException("Unable to retrieve identifier");
	}

	/**
	 * Compare two trimmed strings (case-sensitive comparison). Handle
	 * empty strings.
	 * <p>
	 * If an empty string is set for one String it will always result in zero.
	 * </p>
	 * @param s1 the first string; cannot be null
	 * @param s2 the second string; cannot be null
	 * @return <ul>
	 * <li>negative value if the strings doesnt match</li>
	 * <li>zero value if the information are missing</li>
	 * <li>positive value when the two are the same</li>
	 * </ul>
	 */
	private int compareStrings(String s1, String s2) {
		// Emptiness is checked before trimming. A whitespace-only value is therefore not treated
		// as missing: "  " and " " both trim to "" and compare as equal.
		if (s1.equals("")) {
			return 0;
		}
		if (s2.equals("")) {
			return 0;
		}

		// Surrounding blanks are ignored, so " 1234" matches "1234 ".
		s1 = s1.trim();
		s2 = s2.trim();

		if (s1.equals(s2)) {
			return 1;
		}

		return -1;
	}

	/**
	 * Returns the string representation of all fields as a comma separated
	 * string
	 * @return the string representation. Otherwise &lt;unset identifier&gt;
	 */
	@Override
	public String toString() {
		// Empty fields are omitted. With only a serial number set, the result is
		// "serialNumber=<value>" without a leading comma.
		String r = "";

		if (!uniqueId.equals(UNDEFINED_STRING)) {
			r += "uniqueId=" + uniqueId;
		}

		if (!serialNumber.equals(UNDEFINED_STRING)) {
			if (!r.isEmpty()) {
				r += ",";
			}

			r += "serialNumber=" + serialNumber;
		}

		if (r.isEmpty()) {
			r = "<unset identifier>";
		}

		return r;
	}
}
