/*
 * Carries what describes one EtherCAT slave as a mutable bean: each field starts at zero or null
 * and is filled through its setter, and toString prints all five. Without equals or hashCode, two
 * descriptions of the same slave compare unequal unless they are the same object.
 */
package com.mitatro.jct.ethercat;

/**
 * Identity of one slave found on the EtherCAT bus.
 */
public class EtherCatDeviceDescription {
    private String name;
    private int number;
    private long serialNumber;
    private int uniqueId;
    private long vendorId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getVendorId() {
        return vendorId;
    }

    public void setVendorId(long vendorId) {
        this.vendorId = vendorId;
    }

    /**
     * Lists the fields in declaration order, with null shown for a name never set.
     */
    @Override
    public String toString() {
        return "EtherCatDeviceDescription [name=" + name + ", number=" + number + ", serialNumber=" + serialNumber
                + ", uniqueId=" + uniqueId + ", vendorId=" + vendorId + "]";
    }
}
