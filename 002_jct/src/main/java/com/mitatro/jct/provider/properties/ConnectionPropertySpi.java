/*
 * Holds the COM port and prescaling factor for an SPI connection and reports whether they are
 * complete, while the field bus type is always SPI. The package-private constructor and setters
 * leave creating and filling the object to code in the same package, such as the builder.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;
import com.mitatro.jct.spi.SerialPortParametersCom2Spi;

import java.util.Map;

/**
 * Implementation of{@link IConnectionProperty} for SPI
 */
public class ConnectionPropertySpi extends AbstractConnectionProperty {

    private String comPort;
    private SerialPortParametersCom2Spi.PrescalingFactor prescalingFactor;

    ConnectionPropertySpi() {
        // Need no new outside of package
    }

    public String getComPort() {
        return comPort;
    }

    void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public SerialPortParametersCom2Spi.PrescalingFactor getPrescalingFactor() {
        return prescalingFactor;
    }

    void setPrescalingFactor(SerialPortParametersCom2Spi.PrescalingFactor prescalingFactor) {
        this.prescalingFactor = prescalingFactor;
    }

    @Override
    public FieldBusType getFieldBusType() {
        return FieldBusType.SPI;
    }


    @Override
    public Map<ConnectionType, Boolean> getValidationMap() {
        // All or nothing: getDefault(true) is returned only when connection type, COM port and
        // prescaling factor are all non-null, and any single null gives getDefault(false).
        if (this.connectionType != null && this.comPort != null && this.prescalingFactor != null) {
            return this.getDefault(true);
        }
        return this.getDefault(false);
    }

    @Override
    public String getValidationMessage() {
        // The first failure wins, so with both prescaling factor and COM port missing, the
        // prescaling message is returned.
        if (this.connectionType == null) {
            return "Connection type not set";
        }
        if (this.prescalingFactor == null) {
            return "Prescaling factor not set";
        }
        if (this.comPort == null) {
            return "Com port not set";
        }

        //Everything is fine, empty String
        return "";
    }
}
