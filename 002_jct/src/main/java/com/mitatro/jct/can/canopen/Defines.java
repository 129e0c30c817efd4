package com.mitatro.jct.can.canopen;

/**
 * Provides a list of constants that can be used to identify various CanOpen
 * messages or command specifiers.
 *
 */
public class Defines
{
	/**
	 * The COBD range for the broadcast Network Management (NMT) messages
	 */
	public static final int COBID_NMT_LOWER_LIMIT = 0x0;
	/**
	 * The COBD range for the broadcast Network Management (NMT) messages
	 */
	public static final int COBID_NMT_UPPER_LIMIT = 0x7F;

	/**
	 * This COBD is used to perform a broadcast Network Management (NMT) command
	 */
	public static final int COBID_NMT_BROADCAST = 0x0;

	/**
	 * The SYNC Message is broadcasted periodically by the CAN Master node to
	 * trigger synchronous PDOs
	 */
	public static final int COBID_SYNC = 0x80;

	/**
	 * The lower limit of the possible COBID range for the first TX PDO
	 */
	public static final int COBID_TX_PDO_1_LOWER_LIMIT = 0x180;
	/**
	 * The upperlimit of the possible COBID range for the first TX PDO
	 */
	public static final int COBID_TX_PDO_1_UPPER_LIMIT = 0x1FF;
	/**
	 * The lower limit of the possible COBID range for the second TX PDO
	 */
	public static final int COBID_TX_PDO_2_LOWER_LIMIT = 0x280;
	/**
	 * The upper limit of the possible COBID range for the second TX PDO
	 */
	public static final int COBID_TX_PDO_2_UPPER_LIMIT = 0x2FF;
	/**
	 * The lower limit of the possible COBID range for the third TX PDO
	 */
	public static final int COBID_TX_PDO_3_LOWER_LIMIT = 0x380;
	/**
	 * The upper limit of the possible COBID range for the third TX PDO
	 */
	public static final int COBID_TX_PDO_3_UPPER_LIMIT = 0x3FF;
	/**
	 * The lower limit of the possible COBID range for the fourth TX PDO
	 */
	public static final int COBID_TX_PDO_4_LOWER_LIMIT = 0x480;
	/**
	 * The upper limit of the possible COBID range for the fourth TX PDO
	 */
	public static final int COBID_TX_PDO_4_UPPER_LIMIT = 0x4FF;

	/**
	 * The lower limit of the possible COBID range for the first RX PDO
	 */
	public static final int COBID_RX_PDO_1_LOWER_LIMIT = 0x200;
	/**
	 * The upper limit of the possible COBID range for the first RX PDO
	 */
	public static final int COBID_RX_PDO_1_UPPER_LIMIT = 0x27F;
	/**
	 * The lower limit of the possible COBID range for the second RX PDO
	 */
	public static final int COBID_RX_PDO_2_LOWER_LIMIT = 0x300;
	/**
	 * The upper limit of the possible COBID range for the second RX PDO
	 */
	public static final int COBID_RX_PDO_2_UPPER_LIMIT = 0x37F;
	/**
	 * The lower limit of the possible COBID range for the third RX PDO
	 */
	public static final int COBID_RX_PDO_3_LOWER_LIMIT = 0x400;
	/**
	 * The upper limit of the possible COBID range for the third RX PDO
	 */
	public static final int COBID_RX_PDO_3_UPPER_LIMIT = 0x47F;
	/**
	 * The lower limit of the possible COBID range for the fourth RX PDO
	 */
	public static final int COBID_RX_PDO_4_LOWER_LIMIT = 0x500;
	/**
	 * The upper limit of the possible COBID range for the fourth RX PDO
	 */
	public static final int COBID_RX_PDO_4_UPPER_LIMIT = 0x57F;

	/**
	 * The lower limit of the possible COBID range for the SDO transmit messages
	 */
	public static final int COBID_TX_SDO_NODEID_LOWER_LIMIT = 0x580;
	/**
	 * The upper limit of the possible COBID range for the SDO transmit messages
	 */
	public static final int COBID_TX_SDO_NODEID_UPPER_LIMIT = 0x5FF;
	/**
	 * The lower limit of the possible COBID range for the SDO receive messages
	 */
	public static final int COBID_RX_SDO_NODEID_LOWER_LIMIT = 0x600;
	/**
	 * The upper limit of the possible COBID range for the SDO receive messages
	 */
	public static final int COBID_RX_SDO_NODEID_UPPER_LIMIT = 0x67F;

	/**
	 * The lower limit of the possible COBID range for the Bootup
	 * and Nodeguarding messages
	 */
	public static final int COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT = 0x700;
	/**
	 * The upper limit of the possible COBID range for the Bootup
	 * and Nodeguarding messages
	 */
	public static final int COBID_BOOTUP_NODEGUARDING_UPPER_LIMIT = 0x77F;

	/**
	 * Identifies a CanOpenMessage as SDO error.
	 */
	public static final int SDO_ERROR = 0x80;

	/**
	 * Base indexes of PDO configuration and mapping objects; matching RX and TX bases are 0x400
	 * apart, for example 0x1400 and 0x1800.
	 */
	public static final int PDO_RX_CONFIGURATION_INDEX_OFFSET = 0x1400;
	public static final int PDO_RX_MAPPING_INDEX_OFFSET = 0x1600;
	public static final int PDO_TX_CONFIGURATION_INDEX_OFFSET = 0x1800;
	public static final int PDO_TX_MAPPING_INDEX_OFFSET = 0x1A00;

	/**
	 * Defines the list blocksize used for block transfer
	 */
	static final int COBID_LIST_BLOCKSIZE = 127;

	/**
	 * Identifies a CanOpenMessage as a normal transfer
	 */
	public static final int NORMAL_TRANSFER = 0;

	/**
	 * The SCS of an segmented upload
	 */
	public static final int SCS_SEGMENTED_UPLOAD = 2;
	/**
	 * The SCS of an block upload
	 */
	public static final int SCS_BLOCK_UPLOAD = 6;

	/**
	 * Values are the CANopen SDO abort codes carried in bytes 4 to 7 of an abort frame;
	 * ABORT_GENERIC_ERROR with -1 is not a protocol code and serves as the fallback for unknown
	 * values.
	 */
	public enum ErrorCode
	{
		/** This indicates no error */
		ABORT_NOERROR(0x0),
		/* CANopen Object Dictionary Protocol Abort Codes */

		/** 0x05000000 General SDO protocol error */
		ABORT_GENERAL_SDO_PROTOCOL_ERROR(0x05000000),
		/** 0x05030000 Toggle bit not changed */
		ABORT_TOGGLE_BIT_NOT_CHANGED(0x05030000),
		/** 0x05040000 SDO protocol timeout */
		ABORT_SDO_PROTOCOL_TIMEOUT(0x05040000),
		/** 0x05040001 Command specifier unknown */
		ABORT_COMMAND_SPECIFIER_UNKNOWN(0x05040001),
		/** 0x05040002 Invalid block size */
		ABORT_INVALID_BLOCK_SIZE(0x05040002),
		/** 0x05040003 Invalid sequence number */
		ABORT_INVALID_SEQUENCE_NUMBER(0x05040003),
		/** 0x05040004 CRC-Error */
		ABORT_CRC_ERROR(0x05040004),
		/** 0x05040005 Out of memory */
		ABORT_OUT_OF_MEMORY(0x05040005),
		
		/** 0x06010000 Unsupported access to an object */
		ABORT_UNSUPPORTED_ACCESS(0x06010000),
		/** 0x06010001 Read access attempted to a write only object */
		ABORT_WRITE_ONLY_ENTRY(0x06010001),
		/** 0x06010002 Write access attempted to a read only object */
		ABORT_READ_ONLY_ENTRY(0x06010002),
		/** 0x06020000 Object does not exist in the Object Dictionary */
		ABORT_OBJECT_NOT_EXISTING(0x06020000),
		/** 0x06040041 Object cannot be mapped into PDO */
		ABORT_OBJECT_CANT_BE_PDOMAPPED(0x06040041),
		/** 0x06040042 Number and length of object exceed PDO */
		ABORT_MAPPED_OBJECTS_EXCEED_PDO(0x06040042),
		/** 0x06040043 General parameter incompatibility reason */
		ABORT_PARAM_IS_INCOMPATIBLE(0x06040043),
		/** 0x06040047 General internal incompatibility in device */
		ABORT_INTERNAL_DEVICE_INCOMPATIBILITY(0x06040047),
		/** 0x06060000 Access failure due to a hardware error. */
		ABORT_HARDWARE_ERROR(0x06060000),
		/** 0x06070010 Data type does not match, length of service parameter does not match */
		ABORT_PARAM_LENGTH_ERROR(0x06070010),
		/** 0x06070012 Data type does not match, length of service parameter too high */
		ABORT_PARAM_LENGTH_TOO_LONG(0x06070012),
		/** 0x06070013 Data type does not match, length of service parameter too short */
		ABORT_PARAM_LENGTH_TOO_SHORT(0x06070013),
		/** 0x06090011 Sub-index does not exist */
		ABORT_SUBINDEX_NOT_EXISTING(0x06090011),
		/** 0x06090030 Value range of parameter exceeded (only for write access) */
		ABORT_VALUE_EXCEEDED(0x06090030),
		/** 0x06090031 Value of parameter written too high */
		ABORT_VALUE_TOO_GREAT(0x06090031),
		/** 0x06090032 Value of parameter written too low */
		ABORT_VALUE_TOO_SMALL(0x06090032),
		/** 0x06090036 Maximum value is less than minimum value. */
		ABORT_MAX_VALUE_IS_LESS_THAN_MIN_VALUE(0x06090036),
		/** 0x08000000 General error */
		ABORT_GENERAL_ERROR(0x08000000),
		/** 0x08000020 Data cannot be transferred or stored to the application */
		ABORT_DATA_CANNOT_BE_READ_OR_STORED(0x08000020),
		/** 0x08000021 Data cannot be transferred or stored to the application because of local control */
		ABORT_DATA_CANNOT_BE_READ_OR_STORED_BECAUSE_OF_LOCAL_CONTROL(0x08000021),
		/** 0x08000022 Data cannot be transferred or stored to tho application because of the present device state */
		ABORT_DATA_CANNOT_BE_READ_OR_STORED_IN_THIS_STATE(0x08000022),
		/** 0x08000023 Object dictionary dynamic generation fails or no object dictionary is present */
		ABORT_NO_OBJECT_DICTIONARY_IS_PRESENT(0x08000023),
		/** 0x08000024 No data available */
		ABORT_NO_DATA_AVAILABLE(0x08000024),

		/** Internal library errors */
		ABORT_GENERIC_ERROR(-0x01);

		/**
		 * A signed int is enough: the largest protocol code, 0x08000024, fits, and -1 is
		 * 0xFFFFFFFF.
		 */
		private final int code;

		ErrorCode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Linear search over all constants; 0 maps to ABORT_NOERROR, and any value not listed
		 * gives ABORT_GENERIC_ERROR, never null.
		 */
		public static ErrorCode fromValue(int code)
		{
			// values() returns a new array on each call, so each lookup allocates.
			for (ErrorCode ec : ErrorCode.values())
			{
				if (ec.getCode() == code)
					return ec;
			}
			return ABORT_GENERIC_ERROR;
		}
	}
}
