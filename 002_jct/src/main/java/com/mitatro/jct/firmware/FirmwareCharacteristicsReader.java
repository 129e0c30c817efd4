package com.mitatro.jct.firmware;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class helps to read out certain characteristics of the firmware of a device.
 *
 */
public class FirmwareCharacteristicsReader {

    /**
     * A characteristic of the firmware, stored as a single bit of an object dictionary entry.
     */
    public static enum Characteristic {
        /**
         * Each constant is one bit of the same entry; new characteristics need a distinct bit
         * number there.
         */
        RESTORE_DOESNT_CAUSE_REBOOT(CHARACTERISTICS_ADDRESS_1, 0),
        NANOJ_ERASE_WITHOUT_REBOOT(CHARACTERISTICS_ADDRESS_1, 1);
        
        private final OdAddress odAddress;
        private final int bitNumber;
        private Characteristic(OdAddress odAddress, int bitNumber) {
            this.odAddress = odAddress;
            this.bitNumber = bitNumber;
        }
        private OdAddress getOdAddress() {
            return odAddress;
        }
        private int getBitNumber() {
            return bitNumber;
        }
    }
    
    private OdDelegate odDelegate;
    /**
     * Declared after the enum that uses it; index 0x5FFD, subindex 1.
     */
    private final static OdAddress CHARACTERISTICS_ADDRESS_1 = new OdAddress(0x5FFD/* Index */, 1/* Subindex */);
    protected final Log log = LogFactory.getLog(getClass());

    public FirmwareCharacteristicsReader(OdDelegate odDelegate) {
        this.odDelegate = odDelegate;
    }

    /**
     * Determines whether a characteristic is enabled.
     * @return true if the characteristic is enabled, false otherwise. (If the device doesn't support the address, false is returned.)
     */
    public boolean isEnabled(Characteristic characteristic) throws JctProtocolException, JctResourceException {
        // Logs the result at debug level, including the false returned for an unsupported address.
        boolean result = isEnabledInternal(characteristic);
        log.debug("Firmware characteristic " + characteristic.toString() + " is " + (result ? "enabled" : "disabled"));
        return result;
    }
    
    /**
     * An unsupported address gives false without reading the device, so old firmware reads as
     * having no characteristics.
     */
    private boolean isEnabledInternal(Characteristic characteristic) throws JctProtocolException, JctResourceException {
        OdAddress odAddress = characteristic.getOdAddress();
        if (!odDelegate.isAddressSupported(odAddress)) {
            return false;
        }
        long value = odDelegate.readRawNumber(odAddress);
        // The shift is done in int, so bit numbers must stay within 0..30; bit 1 gives mask 2.
        long mask = 1 << characteristic.getBitNumber();
        return (value & mask) != 0;
    }

}
