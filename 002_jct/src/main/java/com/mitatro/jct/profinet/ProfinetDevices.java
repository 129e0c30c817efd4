/*
 * Bundles the name, addresses and type that describe one Profinet device into an immutable record;
 * the constructor takes every value at once and the getters only return them.
 */
package com.mitatro.jct.profinet;

import java.net.InetAddress;

import org.pcap4j.util.MacAddress;

/**
 * One Profinet device as a DCP identify answer describes it.
 */
public class ProfinetDevices {

    private final String name;
    /**
     * This is the pcap4j address type, not the project's own ethernet MacAddress, so the two
     * cannot be mixed without a conversion.
     */
    private final MacAddress macAddress;
    private final InetAddress ipAddress;
    private final InetAddress subnetMask;
    private final InetAddress defaultGateway;
    private final String type;

    public ProfinetDevices(String name, MacAddress macAddress, InetAddress ipAddress, InetAddress subnetMask,
            InetAddress defaultGateway, String type) {
        this.name = name;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.defaultGateway = defaultGateway;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public InetAddress getSubnetMask() {
        return subnetMask;
    }

    public InetAddress getDefaultGateway() {
        return defaultGateway;
    }

    public String getType() {
        return type;
    }

    /**
     * Without equals or hashCode, two objects for the same device are unequal unless they are the
     * same object.
     */
    @Override
    public String toString() {
        return "ProfinetDevices [name=" + name + ", macAddress=" + macAddress + ", ipAddress=" + ipAddress
                + ", subnetMask=" + subnetMask + ", defaultGateway=" + defaultGateway + ", type=" + type + "]";
    }
}
