package com.mitatro.jct.serial;

import java.util.Optional;

/**
 * Possible parity bit values
 *
 */
public enum ParityBit {

    /**
     * Parity bit value
     */
    PARITY_NONE(0),

    /**
     * Parity bit value
     */
    PARITY_ODD(1),

    /**
     * Parity bit value
     */
    PARITY_EVEN(2),

    /**
     * Parity bit value
     */
    PARITY_MARK(3),

    /**
     * Parity bit value
     */
    PARITY_SPACE(4);

    /**
     * Parity code passed unchanged to jssc setParams, not a bit count.
     */
    int parityBit;

    ParityBit(int parityBit) {
        this.parityBit = parityBit;
    }

    /**
     * Returns the concrete value of the parity bit.
     *
     * @return Parity bit value
     */
    public int getParityBit() {
        return parityBit;
    }

    /**
     * Returns ParityBit enum value from int value.
     *
     * @param parityBit
     *            Value which will represent the ParityBit object.
     * @return Parity bit value or empty {@code Optional<ParityBit>} if none found
     */
    public static Optional<ParityBit> fromValue(int parityBit) {
        for (ParityBit parityBitEnum : values()) {
            if (parityBitEnum.getParityBit() == parityBit) {
                return Optional.of(parityBitEnum);
            }
        }
        return Optional.empty();
    }

}
