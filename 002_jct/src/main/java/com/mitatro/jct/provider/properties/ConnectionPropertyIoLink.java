package com.mitatro.jct.provider.properties;

import com.mitatro.jct.iolink.TransportType;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.util.Map;

/**
 * The implementation for the IO-Link connection property.
 */
public class ConnectionPropertyIoLink extends AbstractConnectionProperty {

    /**
     * The com port of the IO-Link interface.
     */
    private String comPort;

    /**
     * The IO-Link transport type.
     */
    private TransportType transportType;

    /**
     * Hidden constructor.
     */
    ConnectionPropertyIoLink() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldBusType getFieldBusType() {
        // This is a constant; the transport type has no effect on it.
        return FieldBusType.IOLINK;
    }

    /**
     * Return the PC IO-Link com port.
     *
     * @return the PC IO-Link com port.
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * Sets the PC IO-Link com port.
     *
     * @param comPort
     *            the PC IO-Link com port.
     */
    void setComPort(final String comPort) {
        this.comPort = comPort;
    }

    /**
     * Returns the IO-Link Transport type.
     *
     * @return the IO-Link Transport type.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * Set the IO-Link transport type.
     *
     * @param transportType
     *            the IO-Link transport type.
     */
    void setTransportType(final TransportType transportType) {
        this.transportType = transportType;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation always returns <code>true</code> if the connection type and the com port is set.
     */
    @Override
    public Map<ConnectionType, Boolean> getValidationMap() {
        // Only the connection type and the com port are required, so a null transport type still
        // validates. An empty com port string also passes, unlike in the maintenance property.
        if (connectionType == null || comPort == null) {
            return getDefault(false);
        }
        return getDefault(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidationMessage() {
        // The checks are made in the same order as in getValidationMap.
        if (connectionType == null) {
            return "Connection type not set";
        } else if (comPort == null) {
            return "Com port not set";
        }
        return EMPTY_VALIDATION_MESSAGE;
    }

}
