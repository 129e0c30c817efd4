/*
 * Holds the settings for a PROFINET connection and checks whether they are complete enough to
 * connect. The package-private constructor leaves creation to code in the same package, such as
 * the builder, which fills the fields through the setters. The IP address and network interface
 * setters are package-private, so code outside the package sets those only through the builder.
 * getValidationMap reports, per connection type, whether connecting is possible, and
 * getValidationMessage names the first missing setting in a fixed order.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.net.InetAddress;
import java.util.Map;

import org.pcap4j.core.PcapNetworkInterface;

/**
 * Implementation of {@link IConnectionProperty} for PROFINET
 */
public class ConnectionPropertyProfinet extends AbstractConnectionProperty {

    private InetAddress inetAddress;
    private InetAddress subnetMask; // Mandatory in both bootloader and firmware
    private InetAddress defaultGateway; // Mandatory in both bootloader and firmware
    private String deviceName;
    private PcapNetworkInterface networkInterface;
    /**
     * Unlike the other properties, the field bus type is stored rather than fixed. It stays null
     * until set, and while it is null both validation methods report failure.
     */
    private FieldBusType fieldBusType;

    ConnectionPropertyProfinet() {
        // No need to construct with new outside of package
    }

    public InetAddress getSubnetMask() {
        return this.subnetMask;
    }

    public void setSubnetMask(final InetAddress subnetMask) {
        this.subnetMask = subnetMask;
    }

    public InetAddress getDefaultGateway() {
        return this.defaultGateway;
    }

    public void setDefaultGateway(final InetAddress defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    @Override
    public FieldBusType getFieldBusType() {
        return this.fieldBusType;
    }

    public InetAddress getInetAddress() {
        return this.inetAddress;
    }

    void setInetAddress(final InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public PcapNetworkInterface getNetworkInterface() {
        return this.networkInterface;
    }

    void setNetworkInterface(final PcapNetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setFieldBusType(FieldBusType fieldBusType) {
        this.fieldBusType = fieldBusType;
    }

    @Override
    public Map<ConnectionType, Boolean> getValidationMap() {
        // If either setting is missing, the map built by getDefault(false) is returned at once,
        // and none of the checks below run.
        if (this.fieldBusType == null || this.connectionType == null) {
            return this.getDefault(false);
        }
        
        // Starts from getDefault(true), and the checks below only switch the selected connection
        // type's entry to false. For example, BOOTLOADER with a network interface but no IP
        // address passes both checks, so this map is returned unchanged.
        final Map<ConnectionType, Boolean> validationMap = this.getDefault(true);

        // Firmware needs an IP address, device name, subnet mask and gateway to connect.
        if (this.connectionType == ConnectionType.FIRMWARE && (this.inetAddress == null || this.deviceName == null
                || this.subnetMask == null || this.defaultGateway == null)) {
            // In firmware mode the inetAddress must be set
            validationMap.put(ConnectionType.FIRMWARE, false);
        }
        // The bootloader entry is cleared when neither the address nor the interface is set.
        // Either one being set keeps it true.
        if (this.connectionType == ConnectionType.BOOTLOADER && this.inetAddress == null
                && this.networkInterface == null) {
            validationMap.put(ConnectionType.BOOTLOADER, false);
        }

        return validationMap;
    }

    @Override
    public String toString() {
        return "Profinet Connection Property: Connection Type: " + this.connectionType + " , Fieldbus-Type: "
                + this.fieldBusType + " ,IP-Address: " + this.inetAddress + " , Device-Name: " + this.deviceName;
    }

    @Override
    public String getValidationMessage() {
        // Checks run in this order and the first failure is returned. With FIRMWARE selected and
        // both IP address and device name null, the IP message comes back. For BOOTLOADER a
        // missing IP address is skipped here and only reported at the last check, when the network
        // interface is also null. Device name, subnet mask and gateway are required here for both
        // connection types.
        if (this.fieldBusType == null) {
            return "Field bus type not set";
        }
        if (this.connectionType == null) {
            return "Connection type not set";
        }
        if (this.inetAddress == null && this.connectionType == ConnectionType.FIRMWARE) {
            return "IP address not set. This is necessary to connect to the firmware";
        }
        if (this.deviceName == null) {
            return "Device name not set";
        }
        if (this.subnetMask == null) {
            return "SubnetMask not set";
        }
        if (this.defaultGateway == null) {
            return "Default-Gateway not set";
        }
        if (this.connectionType == ConnectionType.BOOTLOADER && this.inetAddress == null && this.networkInterface == null) {
            return "The IP address and the network interface are not set. "
                    + "Either set the IP address to connect to a controller running a firmware to restart to bootloader,"
                    + " or give the network interface and the remote MAC address to connect to a controller running a bootloader";
        }

        //Everything is fine, empty String
        return "";
    }
}
