package com.mitatro.jct.bootloader;

import com.mitatro.jct.od.OdAddress;

public class BootloaderConstants {

	public static final long BOOT_COMMAND = (long) 0x746F6F62;

	/**
	 * control object of bootloader
	 */
	public static final OdAddress BOOTLOADER = new OdAddress(0x2800, 1);
	public static final OdAddress BOOTLOADER_MODE_CAN_ONLY = new OdAddress(0x1000, 0);

	/**
	 * data object of bootloader
	 */
	public static final OdAddress DOMAIN_DATA = new OdAddress(0x1F50, 1);

	/**
	 * control/parameter object of bootloader
	 */
	public static final OdAddress DOMAIN_CONTROL = new OdAddress(0x1F51, 1);

	public static final long ADDRESS_BASE_OTP = 0x1FFF7800L;
	public static final long ADDRESS_WRITE_TO_OTP_IN_FLASH = 0x08001800L;
	public static final long ADDRESS_REBOOT = 0x08020000L;

	/**
	 * possible states of domain control object
	 */
	public static final long BOOTLOADER_DOMAIN_STATUS_DONE = 0;
	/**
	 * These are the values compared against the status read from DOMAIN_CONTROL.
	 */
	public static final long BOOTLOADER_DOMAIN_STATUS_ACTIVE = 5;

	/**
	 * special protocol versions
	 */
	public static final int BOOTLOADER_PROTOCOL_VERSION_0X0100 = 0x100;
	public static final int BOOTLOADER_PROTOCOL_VERSION_0X0200 = 0x200;
	public static final int BOOTLOADER_PROTOCOL_VERSION_0X0201 = 0x201;
	public static final int BOOTLOADER_PROTOCOL_VERSION_0X0202 = 0x202;
	public static final int BOOTLOADER_PROTOCOL_VERSION_0X0300 = 0x300;

	/**
	 * possible answer messages from bootloader
	 */
	public static final String BLL_CMD_ANSWER_SUCCESS = "OKAY";
	/**
	 * These are matched as prefixes, so none may be the start of another or two checks would
	 * accept the same answer.
	 */
	public static final String BLL_CMD_ANSWER_FAIL = "FAILED";
	public static final String BLL_CMD_ANSWER_BUSY = "BUSY";

	/**
	 * Some reasonable sizes of valid responses
	 */
	public static final int VALID_HEADER_SIZE_8 = 8;
	/**
	 * The version 2 reply is checked against this plus Integer.BYTES.
	 */
	public static final int VALID_HEADER_SIZE_16 = 16;
	/**
	 * This is the least length of a version reply, whose three 4-byte fields end at byte 20.
	 */
	public static final int VALID_HEADER_SIZE_20 = 20;
	public static final int VALID_HEADER_SIZE_32 = 32;

	/**
	 * Files on mass storage device
	 */
	public static final String MS_BOOTMODE_FILE = "BOOTMODE.!!!";
	public static final String MS_FIRMWARE_BIN_FILE = "FIRMWARE.BIN";
	/**
	 * Maximum serial number lengths, with and without prefix
	 */
	public static final int SERIAL_NUMBER_MAX_LENGTH = 28;
	public static final int SERIAL_NUMBER_MAX_LENGTH_PREFIX = 16;

	/**
	 * This throws so that even reflection cannot create an instance.
	 */
	private BootloaderConstants() {
		throw new AssertionError("Utility class");
	}
}
