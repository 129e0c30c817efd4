package com.mitatro.jct.zkusb;

import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.exceptions.JctResourceException;

/**
 * Conversion of values for ZK-USB-CAN-1.
 */
public class ZkUsbCanUtil {

    private ZkUsbCanUtil() {
        // hide
    }

    /**
     * Converts bitrate to a ZkUsbCan bitrate string.
     * @param bitrate a {@link Bitrate}-Value
     * @return Mitatro ZK-USB-CAN-1 command string
     * @throws JctResourceException if bitrate is not valid
     */
    public static String bitrateToZkUsbCanSetting(Bitrate bitrate) throws JctResourceException {
        // Each listed bitrate maps to the adapter's setting code; code 5 is never returned, and
        // any other bitrate throws. A null argument fails with a NullPointerException before any
        // case is reached.
        switch (bitrate) {
            case CIA_1000_KBIT:
                return "0";
            case CIA_800_KBIT:
                return "1";
            case CIA_500_KBIT:
                return "2";
            case CIA_250_KBIT:
                return "3";
            case CIA_125_KBIT:
                return "4";
            case CIA_50_KBIT:
                return "6";
            case CIA_20_KBIT:
                return "7";
            case CIA_10_KBIT:
                return "8";
            default:
                throw new JctResourceException("Invalid Bitrate for ZK-USB-CAN-1: " + bitrate);
        }
    }

}
