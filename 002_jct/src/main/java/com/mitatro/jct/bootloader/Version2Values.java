package com.mitatro.jct.bootloader;

/**
 * Holds boot loader values that are available from version 2 and higher.
 *
 */
public class Version2Values {
    
    /** The hardware group. */
    private int hwGroup;
    
    /** The field bus information. */
    private int fieldBusses;

    /**
     * Instantiates a new version 2 values.
     *
     * @param hwGroup
     *            the hardware group.
     * @param fieldBusses
     *            the field bus information.
     */
    public Version2Values(final int hwGroup, final int fieldBusses) {
        // Both fields are set only here, and the class has no setters, so an instance does not
        // change after construction.
        this.hwGroup = hwGroup;
        this.fieldBusses = fieldBusses;
    }

    /**
     * Returns the Hardware Group.
     *
     * @return the hardware group.
     */
    public int getHwGroup() {
        return hwGroup;
    }

    /**
     * Returns the field bus information.
     *
     * @return the field bus information.
     */
    public int getFieldBuses() {
        // The value is returned as stored, with no decoding.
        return fieldBusses;
    }

    @Override
    public String toString() {
        return "Version2Values [hwGroup=" + hwGroup + ", fieldBusses=" + fieldBusses + "]";
    }
    

}
