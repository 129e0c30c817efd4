/*
 * Fills a ConnectionPropertyProfinet step by step: the constructor passes a fresh instance to the
 * parent builder, and each with-method writes one value into the inherited property field and
 * returns the builder for chaining. Being in the same package, it can reach the package-private
 * setters for the IP address and network interface.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.FieldBusType;

import java.net.InetAddress;

import org.pcap4j.core.PcapNetworkInterface;

/**
 * Builder Making of {@link ConnectionPropertyProfinet}
 */
public class ConnectionPropertyProfinetBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyProfinet, ConnectionPropertyProfinetBuilder> {

    public ConnectionPropertyProfinetBuilder() {
        super(new ConnectionPropertyProfinet());
    }

    public ConnectionPropertyProfinetBuilder withInetAddress(InetAddress inetAddress) {
        this.property.setInetAddress(inetAddress);
        return this;
    }

    public ConnectionPropertyProfinetBuilder withSubNetMask(InetAddress subNetMask) {
        this.property.setSubnetMask(subNetMask);
        return this;
    }

    public ConnectionPropertyProfinetBuilder withDefaultGateway(InetAddress defaultGateway) {
        this.property.setDefaultGateway(defaultGateway);
        return this;
    }

    /**
     * The name is stored as the PROFINET device name.
     */
    public ConnectionPropertyProfinetBuilder withName(String name) {
        this.property.setDeviceName(name);
        return this;

    }

    public ConnectionPropertyProfinetBuilder withNetworkInterface(PcapNetworkInterface networkInterface) {
        this.property.setNetworkInterface(networkInterface);
        return this;

    }

    public ConnectionPropertyProfinetBuilder withFieldBusType(FieldBusType fieldBusType){
        this.property.setFieldBusType(fieldBusType);
        return this;
    }
}
