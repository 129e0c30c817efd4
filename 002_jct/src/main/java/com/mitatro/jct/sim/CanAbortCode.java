/*
 * Maps CANopen SDO abort codes to numeric values and back. fromValue scans the constants and
 * returns null for an unknown value, and toString(long) turns that null case into a hex message
 * instead of failing.
 */
package com.mitatro.jct.sim;

/**
 * CANopen SDO abort codes.
 */
public enum CanAbortCode {

	/**
	 * Zero means success; the simulator delegate compares each last access code against this
	 * value.
	 */
	ABORT_NOERROR((long) 0x0), //
	ABORT_GENERAL_SDO_PROTOCOL_ERROR(0x05000000L), //
	ABORT_TOGGLE_BIT_NOT_CHANGED(0x05030000L), //
	ABORT_SDO_PROTOCOL_TIMEOUT(0x05040000L), //
	ABORT_COMMAND_SPECIFIER_UNKNOWN(0x05040001L), //
	ABORT_INVALID_BLOCK_SIZE(0x05040002L), //
	ABORT_INVALID_SEQUENCE_NUMBER(0x05040003L), //
	ABORT_CRC_ERROR(0x05040004L), //
	ABORT_OUT_OF_MEMORY(0x05040005L), //
	ABORT_UNSUPPORTED_ACCESS(0x06010000L), //
	ABORT_WRITE_ONLY_ENTRY(0x06010001L), //
	ABORT_READ_ONLY_ENTRY(0x06010002L), //
	ABORT_OBJECT_NOT_EXISTING(0x06020000L), //
	ABORT_OBJECT_CANT_BE_PDOMAPPED(0x06040041L), //
	ABORT_MAPPED_OBJECTS_EXCEED_PDO(0x06040042L), //
	ABORT_PARAM_IS_INCOMPATIBLE(0x06040043L), //
	ABORT_INTERNAL_DEVICE_INCOMPATIBILITY(0x06040047L), //
	ABORT_HARDWARE_ERROR(0x06060000L), //
	ABORT_PARAM_LENGTH_ERROR(0x06070010L), //
	ABORT_PARAM_LENGTH_TOO_LONG(0x06070012L), //
	ABORT_PARAM_LENGTH_TOO_SHORT(0x06070013L), //
	ABORT_SUBINDEX_NOT_EXISTING(0x06090011L), //
	ABORT_VALUE_EXCEEDED(0x06090030L), //
	ABORT_VALUE_TOO_GREAT(0x06090031L), //
	ABORT_VALUE_TOO_SMALL(0x06090032L), //
	ABORT_MAX_VALUE_IS_LESS_THAN_MIN_VALUE(0x06090036L), //
	ABORT_GENERAL_ERROR(0x08000000L), //
	ABORT_DATA_CANNOT_BE_READ_OR_STORED(0x08000020L), //
	ABORT_DATA_CANNOT_BE_READ_OR_STORED_BECAUSE_OF_LOCAL_CONTROL(0x08000021L), //
	ABORT_DATA_CANNOT_BE_READ_OR_STORED_IN_THIS_STATE(0x08000022L), //
	ABORT_NO_OBJECT_DICTIONARY_IS_PRESENT(0x08000023L), //
	ABORT_NO_DATA_AVAILABLE(0x08000024L);

	/**
	 * Kept as a long so codes like 0x08000000 stay positive and compare directly with the long
	 * codes from the simulator.
	 */
	private long value;

	private CanAbortCode(long value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @param value The abort code value
	 * @return A readable representation of the given abort code.
	 */
	public static String toString(long value) {
		CanAbortCode code = fromValue(value);
		// An unknown value prints in eight hex digits, e.g. 0x1234 gives "Unknown CanAbortCode
		// (0x00001234)".
		if (code == null) {
			return String.format("Unknown CanAbortCode (0x%08X)", value);
		}

		// Enum toString is not overridden, so a known code prints its constant name.
		return code.toString();
	}

	/**
	 * @param value The value to search for, e.g. {@link #getValue()}
	 * @return The CanAbortCode associated with the given value or null
	 */
	public static CanAbortCode fromValue(long value) {
		// Linear scan over every constant. The values are distinct, so at most one can match.
		for (CanAbortCode code : values()) {
			if (code.getValue() == value) {
				return code;
			}
		}
		return null;
	}
}
