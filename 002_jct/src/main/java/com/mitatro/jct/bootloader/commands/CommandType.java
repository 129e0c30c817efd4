package com.mitatro.jct.bootloader.commands;

/**
 * ID and answer of commands.
 */
public enum CommandType {

    /**
     * Add key.
     */
    ADD_KEY(0xF86B, 0x6F28, "Add key"),

    /**
     * Add key PD4 controller.
     */
    ADD_KEY_PD4C(0xF8B6, 0x6FF5, "Add key (PD4C only)"),

    /**
     * Change Baudrate.
     */
    CHANGE_BAUDRATE(0x8444, 0x00, "Change baudrate"),

    /**
     * Checksum command.
     */
    CHECKSUM(0xD061, 0x4722, "Check checksum (flash)"),

    /**
     * Check version.
     */
    CHECK_VERSION(0xB5A5, 0x00, "Check version"),

    /**
     * Continue command.
     */
    CONTINUE(0x9963, 0x0E20, "Start the firmware"),

    /**
     * Erase a Datablock in flash.
     */
    ERASE_DATABLOCK(0xDFEB, 0x48A8, "Erase a dataflash block image"),

    /**
     * Erase the dataflash chip.
     */
    ERASE_DATAFLASH_CHIP(0xDFEE, 0x48AD, "Erase the dataflash chip"),

    /**
     * Erase a Sector.
     */
    EREASE_SECTOR(0xAF52, 0x00, "Erase sector"),

    /**
     * Firmware id or type.
     */
    FIRMWARE_ID(0x6059, 0x00, "Firmware ID/Type"),

    /**
     * Get answer for field bus modules.
     */
    GET_ANSWER(0xE7C2, 0x00, "Get answer (COM2SPI/NP5)"),

    /**
     * Get product UID.
     */
    GET_UID(0xB5A6, 0x00, "Get product uid"),

    /**
     * Get bootloader meta data.
     */
    GET_VERSION(0xB5A4, 0x00, "Get bootloader meta data"),

    /**
     * Get hardware group from OTP.
     */
    GET_VERSION2(0xB5A7, 0x00, "Get hardware group from OTP"),

    /**
     * Field busses.
     */
    FIELD_BUSES(0x6056, 0x00, "Supported field buses"),

    /**
     * Hardware group.
     */
    HW_GROUP(0x6058, 0x00, "Hardware group"),

    /**
     * Magic command.
     */
    MAGIC_CMD(0x2085, 0xB7C6, "Activate command mode"),

    /**
     * Product code.
     */
    PRODUCT_CODE(0x6057, 0x00, "Product code"),

    /**
     * Used to print the progress.
     */
    PROGRESS(0x733D, 0x00, "Progress counter (not to be send to bootloader)"),

    /**
     * Read Datablock from dataflash.
     */
    READ_DATABLOCK_DATA_FLASH(0xDFDF, 0x489C, "Read a dataflash block image"),

    /**
     * Reboot command.
     */
    REBOOT_CMD(0xCBE1, 0x5CA2, "Reboot the bootloader"),

    /**
     * Set application start address.
     */
    START_ADDRESS(0x6C93, 0x00, "Set application start address"),

    /**
     * Select controller for multi controller devices.
     */
    SELECT_CONTROLLER(0x8500, 0x00, "Select controller"),

    /**
     * Command to write the DataFlash.
     */
    WRITE_DATABLOCK_IN_DATAFLASH(0xDFCC, 0x488F, "Write a dataflash block image"),

    /**
     * Command to write an firmware image to the internal Flash.
     */
    WRITE_DATABLOCK_IN_INTERNAL_FLASH(0x36B5, 0xA1F6, "Transfer datablock to internal flash"),

    /**
     * Write to OTP.
     */
    WRITE_OTP(0x4826, 0xDF65, "Write to OTP"),

    /**
     * Set key in keychanger.
     */
    SET_KEY(0xC8BA, 0x5FF9, "Set key in keychanger"),

    /**
     * Encrypt data with keychanger.
     */
    ENCRYPT_DATA(0x55A7, 0xC2E4, "Encrypt data with keychanger"),

    /**
     * Write to eeprom.
     */
    WRITE_EEPROM(0xEE01, 0x7942, "Write to eeprom"),

    /**
     * Write to ESI eeprom.
     */
    WRITE_EEPROM_ESI(0xEE02, 0x7941, "Write to EtherCAT eeprom"),

    /**
     * Unknown command.
     */
    UNKOWN(0x00, 0x00, "Unknown command"),
    /**
     * Ids and answers fit in 16 bits, matching the two-byte command field of the frames. fromId
     * and fromAnswer return the first match, so declaration order matters.
     */
    ;

    private int cmdId;
    private int answer;
    private String description;

    private CommandType(int cmdId, int answer, String description) {
        this.cmdId = cmdId;
        this.answer = answer;
        this.description = description;
    }

    /**
     * Returns the ID.
     *
     * @return the ID
     */
    public int getId() {
        return this.cmdId;
    }

    /**
     * Returns the answer.
     * 
     * @return the answer.
     */
    public int getAnswer() {
        // Many commands share answer 0x00.
        return this.answer;
    }

    /**
     * Returns the command description.
     * 
     * @return the command description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the corresponding command.
     *
     * @param cmdId the command ID
     * @return the command with the description of the command ID
     */
    public static CommandType fromId(final long cmdId) {
        // A linear scan over values() that returns null when nothing matches. The long argument is
        // compared with the widened int id, so values outside the int range never match. fromId(0)
        // returns UNKOWN.
        for (final CommandType bc : CommandType.values()) {
            if (bc.getId() == cmdId) {
                return bc;
            }
        }
        return null;
    }

    /**
     * Returns the corresponding command.
     *
     * @param answer the command answer
     * @return the command belonging to the answer
     */
    public static CommandType fromAnswer(final long answer) {
        // Several commands share answer 0x00, so fromAnswer(0) returns the first of them in
        // declaration order, CHANGE_BAUDRATE, and never UNKOWN. A new constant with answer 0x00
        // declared before it would change that result.
        for (final CommandType bc : CommandType.values()) {
            if (bc.getAnswer() == answer) {
                return bc;
            }
        }
        return null;
    }
}
