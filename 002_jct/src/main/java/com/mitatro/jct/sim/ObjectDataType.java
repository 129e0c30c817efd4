package com.mitatro.jct.sim;

/**
 * Types used by the objects a NanoJ library can use.
 */
public enum ObjectDataType {
	/** invalid object data type */
	OD_INVALID(0x00),
	/** data type: boolean (0 or 1) */
	OD_BOOLEAN(0x01),
	/** data type: 8 bit signed integer */
	OD_INTEGER_8(0x02),
	/** data type: 16 bit signed integer */
	OD_INTEGER_16(0x03),
	/** data type: 32 bit signed integer */
	OD_INTEGER_32(0x04),
	/** data type: 8 bit unsigned integer */
	OD_UNSIGNED_8(0x05),
	/** data type: 16 bit unsigned integer */
	OD_UNSIGNED_16(0x06),
	/** data type: 32 bit unsigned integer */
	OD_UNSIGNED_32(0x07),
	/** data type: 32 bit IEEE 754 real number */
	OD_REAL_32(0x08),
	/** data type: visible string */
	OD_VISIBLE_STRING(0x09),
	/** data type: octet string */
	OD_OCTET_STRING(0x0A),
	/** data type: UNICODE string */
	OD_UNICODE_STRING(0x0B),
	/** data type: absolute point in time */
	OD_TIME_OF_DAY(0x0C),
	/** data type: difference of two points in time */
	OD_TIME_DIFFERENCE(0x0D),
	/** reserved */
	OD_RESERVED_0X0E(0x0E),
	/** data type: domain */
	OD_DOMAIN(0x0F),
	/** data type: 24 bit signed integer */
	OD_INTEGER_24(0x10),
	/** data type: 64 bit IEEE 754 real number */
	OD_REAL_64(0x11),
	/** data type: 40 bit signed integer */
	OD_INTEGER_40(0x12),
	/** data type: 48 bit signed integer */
	OD_INTEGER_48(0x13),
	/** data type: 56 bit signed integer */
	OD_INTEGER_56(0x14),
	/** data type: 64 bit signed integer */
	OD_INTEGER_64(0x15),
	/** data type: 24 bit unsigned integer */
	OD_UNSIGNED_24(0x16),
	/** reserved */
	OD_RESERVED_0X017(0x17),
	/** data type: 40 bit unsigned integer */
	OD_UNSIGNED_40(0x18),
	/** data type: 48 bit unsigned integer */
	OD_UNSIGNED_48(0x19),
	/** data type: 56 bit unsigned integer */
	OD_UNSIGNED_56(0x1A),
	/** data type: 64 bit unsigned integer */
	OD_UNSIGNED_64(0x1B),

	/** structure is record: PDO comm. parameter */
	OD_PDO_COMMUNICATION_PARAMETER(0x20),
	/** structure is record: PDO mapping */
	OD_PDO_MAPPING(0x21),
	/** structure is record: SDO parameter */
	OD_SDO_PARAMETER(0x22),
	/** structure is record: 1018h */
	OD_1018_STRUCT_IDENTITY(0x23),

	/** synchronization manager */
	OD_1C32_STRUCT_SYNC_MGR_SYNCHRONIZATION(0x29),

	/** user storage area */
	OD_USER_STORAGE_AREA(0x40),

	/** CANopen message */
	OD_CAN_OPEN_MESSAGE(0x41),

	/** sampler configuration */
	OD_SAMPLER_CONFIG(0x42),
	/** time base of the sampler */
	OD_SAMPLER_TIME_BASE(0x43),

	/** data type: 60C2 interpolation time period */
	OD_60C2_INTERPOLATION_TIME_PERIOD(0x80),
	/** data type: 60C4 interpolation data configuration */
	OD_60C4_INTERPOLATION_DATA_CONFIGURATION(0x81),
	/** velocity, acceleration and deceleration record */
	odVelocityAccelerationDeceleration(0x82),

	/**
	 * This semicolon closes the constant list; new constants go above it.
	 */
	;

	/**
	 * The numeric type code. Codes have gaps (0x1C to 0x1F, 0x24 to 0x28 and more), so the ordinal
	 * never equals the code past OD_UNSIGNED_64; convert with getValue and fromValue only.
	 */
	private int value;

	private ObjectDataType(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @param type
	 *            The type to be checked
	 * @return True if the given type is a signed or unsigned integer type.
	 */
	public static boolean isInteger(ObjectDataType type) {
		// OD_BOOLEAN is not counted as an integer type, while all widths from 8 to 64 bit are,
		// including 24, 40, 48 and 56.
		return isSignedInteger(type) || isUnsignedInteger(type);
	}

	/**
	 * @param type
	 *            The type to be checked
	 * @return True if the given type is a signed integer type.
	 */
	public static boolean isSignedInteger(ObjectDataType type) {
		// A null type throws NullPointerException here, as a switch on an enum does.
		switch (type) {
			case OD_INTEGER_8:
			case OD_INTEGER_16:
			case OD_INTEGER_24:
			case OD_INTEGER_32:
			case OD_INTEGER_40:
			case OD_INTEGER_48:
			case OD_INTEGER_56:
			case OD_INTEGER_64:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @param type
	 *            The type to be checked
	 * @return True if the given type is an unsigned integer type.
	 */
	public static boolean isUnsignedInteger(ObjectDataType type) {
		switch (type) {
			case OD_UNSIGNED_8:
			case OD_UNSIGNED_16:
			case OD_UNSIGNED_24:
			case OD_UNSIGNED_32:
			case OD_UNSIGNED_40:
			case OD_UNSIGNED_48:
			case OD_UNSIGNED_56:
			case OD_UNSIGNED_64:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @param value
	 *            The value to search for
	 * @return The ObjectDataType that has the given value or <code>null</code>
	 */
	static ObjectDataType fromValue(int value) {
		// Package-private linear scan. Codes inside the gaps, e.g. 0x1C, yield null.
		for (ObjectDataType t : values()) {
			if (t.getValue() == value) {
				return t;
			}
		}

		return null;
	}

}
