/*
 * Two encryption modes, each holding a text label that getLabel returns.
 */
package com.mitatro.jct.bootloader.enums;

public enum EncryptionType {

    SIMPLE("32bit"),
    NONE("8bit");

    private String label;

    EncryptionType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

}
