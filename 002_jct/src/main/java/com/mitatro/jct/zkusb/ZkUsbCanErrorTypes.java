/*
 * Translates ZK-USB-CAN numeric error codes into readable messages. The small decimal codes cover
 * request handling and CAN bus states, and the 32-bit hex codes carry SDO abort reasons in the
 * CANopen numbering. Lookups scan every constant; all codes are distinct, so at most one matches.
 */
package com.mitatro.jct.zkusb;

import java.util.Arrays;
import java.util.Optional;

public enum ZkUsbCanErrorTypes {

	/**
	 * General request errors, codes 100 to 103.
	 */
	REQUEST_NOT_SUPPORTED(100, "Request not supported"),
	SYNTAX_ERROR(101, "Syntax error"),
	REQUEST_INTERNAL_STATE(102, "Request not processed due to internal state"),
	TIMEOUT(103, "Timeout"),

	PASSIVE_ERROR(300, "Error passive"),
	BUS_OFF(301, "Bus off"),
	CAN_BUFFER_OVERFLOW(303, "CAN buffer overflow"),
	CAN_INIT(304, "CAN init"),
	CAN_ACTIVE(305, "CAN active (at init or start-up)"),


	/**
	 * From here on the codes are 32-bit SDO abort values grouped by their high 16 bits, for
	 * example 0x0504 for protocol faults.
	 */
	GENERAL_SDO_ERROR (0x05000000, "General SDO protocol error detected"),
	TOGGLE_BIT_NOT_ALERNATED (0x05030000, "Toggle bit not alternated"),
	SDO_TIMEOUT (0x05040000, "SDO protocol timed out"),
	COMMAND_SPECIFIER_INVALID (0x05040001, "Client/server command specifier not valid or unknown"),
	INVALID_BLOCK_SIZE (0x05040002, "Invalid block size (block mode only)"),
	INVALID_SEQUENCE_NUMBER (0x05040003, "Invalid sequence number (block mode only)"),
	CRC_ERROR (0x05040004, "CRC error (block mode only)"),
	OUT_OFF_MEMORY (0x05040005, "Out of memory."),

	UNSUPPORTED_ACCESS(0x06010000, "Unsupported access to an object"),
	WRITE_OBJECT_ONLY(0x06010001, "Attempt to read a write only object"),
	READ_OBJECT_ONLY(0x06010002, "Attempt to write a read only object."),

	DOES_NOT_EXISTS(0x06020000, "Object does not exist in the object dictionary"),
	CANNOT_MAPPED_TO_PDO(0x06040041,"Object cannot be mapped to the PDO"),
	PDO_MAPPED_OBJECT_EXCEED_LENGTH(0x06040042, "The number and length of the objects to be mapped would exceed PDO length"),
	PARAMETER_INCOMPATIBLITY(0x06040043, "General parameter incompatibility reason."),
	INTERNAL_INCOMPATIBLITY (0x06040047, "General internal incompatibility in the device."),

	ACCESS_ERROR(0x06060000, "Access error caused by hardware"),


	DATATYPE_DOES_NOT_FIT (0x06070010,"Datatype does not fit, invalid length of service parameter"),
	DATATYPE_DOES_NOT_FIT_TOO_BIG (0x06070012, "Datatype does not fit, length of service parameter too big"),
	DATATYPE_DOES_NOT_FIT_TOO_SMALL (0x06070013, "Datatype does not fit, length of service parameter too small"),

	SUBINDEX_DOES_NOT_EXIST (0x06090011,"Subindex does not exist"),
	OUT_OF_VALUE_RANGE (0x06090030, "Out of Value-Range (write access)"),
	VALUE_TOO_BIG (0x06090031, "Value too big"),
	VALUE_TOO_SMALL (0x06090032, "Value too small"),
	MAXIMUM_VALUE_SMALLER_THEN_MINIMUM_VALUE (0x06090036, "Maximum value smaller then minium value");

	/**
	 * Compared by value in valueOf; codes range from 100 up to 0x06090036.
	 */
	private long errorNumber;
	private String errorMessage;

	private ZkUsbCanErrorTypes(final long errorNumber,final String errorMessage){
		this.errorNumber = errorNumber;
		this.errorMessage = errorMessage;
	}

	public long getErrorNumber() {
		return errorNumber;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Overloads the enum's built-in valueOf(String) by parameter type; 0x06020000 gives
	 * DOES_NOT_EXISTS, while an unlisted code such as 200 gives an empty Optional.
	 */
	public static Optional<ZkUsbCanErrorTypes> valueOf(long value) {
		return Arrays.stream(ZkUsbCanErrorTypes.values())
				.filter(domainStatus -> domainStatus.errorNumber == value)
				.findFirst();
	}

	/**
	 * Never returns null: a listed code gives its text, and any other code gives the fixed text
	 * Unknown error, so every code still yields a printable message.
	 */
	public static String getErrorMessageByNumber(long value){
		Optional<ZkUsbCanErrorTypes> optionalDomainStatus = valueOf(value);

		if(optionalDomainStatus.isPresent()){
			return optionalDomainStatus.get().getErrorMessage();
		}else{
			return "Unknown error";
		}
	}
}
