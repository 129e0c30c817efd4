/*
 * Builds a ConnectionPropertySpi by passing a new instance to the parent builder and setting the
 * COM port and prescaling factor through its package-private setters, with each call returning the
 * builder for chaining.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.spi.SerialPortParametersCom2Spi;

public class ConnectionPropertySpiBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertySpi, ConnectionPropertySpiBuilder> {

    public ConnectionPropertySpiBuilder() {
        super(new ConnectionPropertySpi());
    }

    public ConnectionPropertySpiBuilder withComPort(String comPort){
        this.property.setComPort(comPort);
        return this;
    }

    public ConnectionPropertySpiBuilder withPrescalingFactor(SerialPortParametersCom2Spi.PrescalingFactor prescalingFactor) {
        this.property.setPrescalingFactor(prescalingFactor);
        return this;
    }
}
