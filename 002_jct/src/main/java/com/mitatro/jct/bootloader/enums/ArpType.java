/*
 * Pairs each ARP type with an integer code and looks constants up by that code.
 */
package com.mitatro.jct.bootloader.enums;

import com.mitatro.jct.exceptions.JctUncheckedException;

public enum ArpType {

    STATIC(4),
    DYNAMIC(3),
    INVALID(2),
    OTHER(1);

    private int type;

    ArpType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Linear scan over values(); a code outside 1 to 4, such as 0, throws JctUncheckedException.
     */
    public static ArpType fromValue(int type) {
        for (ArpType at : values()) {
            if (at.type == type) {
                return at;
            }
        }
        throw new JctUncheckedException("Unknown ARP type: " + type);
    }

}
