package com.mitatro.jct.serial;

import java.util.Optional;

/**
 * Possible data bits
 *
 */
public enum DataBits {
    /**
     * Data bits
     */
    BITS_5(5),

    /**
     * Data bits
     */
    BITS_6(6),

    /**
     * Data bits
     */
    BITS_7(7),

    /**
     * Data bits
     */
    BITS_8(8);


    /**
     * Number of data bits, passed unchanged to jssc setParams.
     */
    private int bits;

    DataBits(int dataBits) {
        this.bits = dataBits;
    }

    /**
     * Returns the concrete value of the data bits.
     *
     * @return Data bits value
     */
    public int getDataBits() {
        return bits;
    }

    /**
     * Returns DataBits enum value from int value.
     *
     * @param bit
     *            The bit which will represent the DataBits object.
     * @return Data bits value or empty {@code Optional<DataBits>} if none found
     */
    public static Optional<DataBits> fromValue(int bit) {
        for (DataBits dataBits : values()) {
            if (dataBits.getDataBits() == bit) {
                return Optional.of(dataBits);
            }
        }
        return Optional.empty();
    }

}
