package com.mitatro.jct.firmware;

import com.google.common.primitives.Bytes;
import com.mitatro.jct.exceptions.JctResourceException;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class FirmwareHelper {
    private FirmwareHelper() {
    }

    /**
     * Firmware and bootloader sequences differ only in the last byte; new and old differ in the
     * first two.
     */
    private static final byte[] NEW_FIRMWARE_HW_GROUP_SEQUENCE = { (byte) 0x10, (byte) 0x03, (byte) 0x00, (byte) 0x60, (byte) 0x57 };
    private static final byte[] OLD_FIRMWARE_HW_GROUP_SEQUENCE = { (byte) 0x08, (byte) 0x02, (byte) 0x00, (byte) 0x60, (byte) 0x57 };
    private static final byte[] NEW_BOOTLOADER_HW_GROUP_SEQUENCE = { (byte) 0x10, (byte) 0x03, (byte) 0x00, (byte) 0x60, (byte) 0x58 };
    private static final byte[] OLD_BOOTLOADR_HW_GROUP_SEQUENCE = { (byte) 0x08, (byte) 0x02, (byte) 0x00, (byte) 0x60, (byte) 0x58 };

    /**
     * Returns the file name for the data bytes of a given FW/Bootloader data.
     *
     * So if these bytes are containing the Bootloader data, the filename is "updates/blupdate.fw"
     * and if it's the firmware file, the file name is "updates/firmware.fw"
     *
     * @param firmwareDataBytes
     *            the firmware data
     * @return the file name for the given FW/BL data
     * @throws JctResourceException
     *             if the given firmwareDataBytes doesn't contain any Bootloader
     *             or Firmware data
     */
    public static String getFilenameFromDataBytes(final byte[] firmwareDataBytes) throws JctResourceException {
        String filename = "";

        // Bootloader sequences are checked first, so data holding both kinds is named as a
        // bootloader file.
        if (Bytes.indexOf(firmwareDataBytes, OLD_BOOTLOADR_HW_GROUP_SEQUENCE) != -1
                || Bytes.indexOf(firmwareDataBytes, NEW_BOOTLOADER_HW_GROUP_SEQUENCE) != -1) {
            // binary data contains bootloader
            filename = "updates/blupdate.fw";
        } else if (Bytes.indexOf(firmwareDataBytes, OLD_FIRMWARE_HW_GROUP_SEQUENCE) != -1
                || Bytes.indexOf(firmwareDataBytes, NEW_FIRMWARE_HW_GROUP_SEQUENCE) != -1) {
            filename = "updates/firmware.fw";
        } else {
            // Empty data never matches any sequence and ends here.
            throw new JctResourceException("File is neather a firmware or bootloader file");
        }

        return filename;
    }

}
