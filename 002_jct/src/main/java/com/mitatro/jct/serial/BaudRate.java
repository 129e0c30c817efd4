package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;

/**
 * Possible baudRate.
 *
 */
public enum BaudRate {

    /**
     * Baud rate 110
     */
    BAUD_110(110),

    /**
     * Baud rate 300
     */
    BAUD_300(300),

    /**
     * Baud rate 600
     */
    BAUD_600(600),

    /**
     * Baud rate 1200
     */
    BAUD_1200(1200),

    /**
     * Baud rate 4800
     */
    BAUD_4800(4800),

    /**
     * Baud rate 7200
     */
    BAUD_7200(7200),

    /**
     * Baud rate 9600
     */
    BAUD_9600(9600),

    /**
     * Baud rate 14400
     */
    BAUD_14400(14400),

    /**
     * Baud rate 19200
     */
    BAUD_19200(19200),

    /**
     * Baud rate 28800
     */
    BAUD_28800(28800),

    /**
     * Baud rate 38400
     */
    BAUD_38400(38400),

    /**
     * Baud rate 56000
     */
    BAUD_56000(56000),

    /**
     * Baud rate 57600
     */
    BAUD_57600(57600),

    /**
     * Baud rate 115200
     */
    BAUD_115200(115200),

    /**
     * Baud rate 128000
     */
    BAUD_128000(128000),

    /**
     * Baud rate 256000
     */
    BAUD_256000(256000);

    /**
     * Bits per second, passed unchanged to jssc setParams.
     */
    private int baudRate;

    BaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Returns the concrete value of the BaudRate.
     *
     * @return Baud rate value
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Returns BaudRate enum value from int value.
     *
     * @param baudRate
     *            the concrete baud rate
     * @return the enum which represents the given {@code baudRate}
     * @throws JctProtocolException
     *             If baudRate is not valid
     */
    public static BaudRate fromValue(int baudRate) throws JctProtocolException {
        for (BaudRate baudRateEnum : values()) {
            if (baudRateEnum.getBaudRate() == baudRate) {
                return baudRateEnum;
            }
        }
        throw new JctProtocolException(String.format("The given value (%d) is not a supported baud rate", baudRate));
    }

}
