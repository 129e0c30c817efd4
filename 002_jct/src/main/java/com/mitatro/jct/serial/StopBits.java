package com.mitatro.jct.serial;

import java.util.Optional;

/**
 * Possible StopBit values
 *
 */
public enum StopBits {

    /**
     * Stop bit value
     */
    STOP_1(1),

    /**
     * Stop bit value
     */
    STOP_2(2),

    /**
     * Stop bit value
     */
    STOP_1_5(3);

    /**
     * Stop bit code passed unchanged to jssc setParams. STOP_1_5 uses 3 as its code, not a count.
     */
    int stopBit;

    StopBits(int stopBits) {
        this.stopBit = stopBits;
    }

    /**
     * Returns the concrete value of the stop bit.
     *
     * @return Stop bit value
     */
    public int getStopBits() {
        return stopBit;
    }

    /**
     * Returns StopBits enum value from int value.
     *
     * @param stopBit
     *            the concrete stop bit
     * @return Stop bit value or empty {@code Optional<StopBits>} if none found
     */
    public static Optional<StopBits> fromValue(int stopBit) {
        for (StopBits stopBitsEnum : values()) {
            if (stopBitsEnum.getStopBits() == stopBit) {
                return Optional.of(stopBitsEnum);
            }
        }
        return Optional.empty();
    }

}
