package com.mitatro.jct.bootloader.enums;

/**
 * Defines all fields we are interested in so far, each with a label
 * (description).
 */
public enum BlockHeaderField {

    // BYTES
    SIZE("header size"),
    VERSION("header version"),
    COMMAND("command code (id)"),
    BLOCKSIZE("size of the datablock"),
    OFFSET("offset / datablock address"),
    CRC("CRC-32 of data"),
    SALT("random value for encryption"),

    // BITS
    ENCRYPT("encryption true/false");

    private String label;

    private BlockHeaderField(String label) {
        this.label = label;
    }

    /**
     * The label is descriptive text only. Use the enum constant itself for lookups and
     * comparisons.
     */
    public String getLabel() {
        return this.label;
    }

}
