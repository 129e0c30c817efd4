package com.mitatro.jct.provider.properties;

import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.ParityBit;

import java.util.Map;

/**
 * Implementation of the maintenance connection property.
 */
public class ConnectionPropertyMaintenance extends AbstractConnectionProperty {

    /**
     * The com port of the maintenance connection.
     */
    private String portName = null;

    /**
     * The Modbus address.
     */
    private int modbusAddress = 5;

    /**
     * The baud rate.
     */
    private BaudRate baudRate = BaudRate.BAUD_19200;

    /**
     * The parity bit.
     */
    private ParityBit parityBit = ParityBit.PARITY_EVEN;

    /**
     * The transport type.
     */
    private TransportType transportType = TransportType.MAINTENANCE_VCP;

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldBusType getFieldBusType() {
        // This is a constant; the transport type has no effect on it.
        return FieldBusType.MAINTENANCE;
    }

    /**
     * Return the maintenance com port name.
     *
     * @return the maintenance com port name.
     */
    public String getPortName() {
        return portName;
    }

    /**
     * Sets the maintenance com port name.
     *
     * @param portName
     *            the maintenance com port name.
     */
    public void setPortName(final String portName) {
        // An empty name fails validation just like null.
        this.portName = portName;
    }

    /**
     * Returns the Modbus address.
     *
     * @return the Modbus address.
     */
    public int getModbusAddress() {
        return modbusAddress;
    }

    /**
     * Sets the modbus address.
     *
     * @param modbusAddress
     *            the Modbus address.
     */
    public void setModbusAddress(final int modbusAddress) {
        // Setting -1 marks the address as unset and makes validation fail.
        this.modbusAddress = modbusAddress;
    }

    /**
     * Returns the Maintenance Transport type.
     *
     * @return the Maintenance Transport type.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * Set the maintenance transport type.
     *
     * @param transportType
     *            the maintenance transport type.
     */
    public void setTransportType(final TransportType transportType) {
        this.transportType = transportType;
    }

    /**
     * Returns the baud rate.
     *
     * @return the baud rate.
     */
    public BaudRate getBaudRate() {
        return baudRate;
    }

    /**
     * Sets the baud rate.
     *
     * @param baudRate
     *            the new baud rate.
     */
    public void setBaudRate(final BaudRate baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Returns the parity bit.
     *
     * @return the parity bit.
     */
    public ParityBit getParityBit() {
        return parityBit;
    }

    /**
     * Sets the parity bit.
     *
     * @param parityBit
     *            the new parity bit.
     */
    public void setParityBit(final ParityBit parityBit) {
        this.parityBit = parityBit;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation always returns <code>true</code> if the com port, Modbus address, transport type, baud rate
     * and parity bit are set.
     */
    @Override
    public Map<ConnectionType, Boolean> getValidationMap() {
        // Every member except the port name has a default, so a new property fails only on the
        // port name. The connection type is not checked here, but build() still needs one because
        // isValid rejects null.
        return isAMemberNotSet() ? getDefault(false) : getDefault(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidationMessage() {
        // Null and empty names are both rejected.
        if (portName == null || portName.isEmpty()) {
            return "Port name not set";
        }
        // Only -1 counts as unset; any other value, including other negative values, passes. The
        // default is 5.
        if (modbusAddress == -1) {
            return "Modbus address not set";
        } else if (transportType == null) {
            return "Transport type not set";
        } else if (baudRate == null) {
            return "Baud rate not set";
        } else if (parityBit == null) {
            return "Parity bit not set";
        }
        return EMPTY_VALIDATION_MESSAGE;
    }

    /**
     * Checks if one of the {@link ConnectionPropertyMaintenance} members is not set.
     *
     * @return true, if at least one of the members is not set, else false.
     */
    private boolean isAMemberNotSet() {
        // This must test the same conditions as getValidationMessage, or the map and the message
        // would disagree.
        return portName == null || portName.isEmpty() || modbusAddress == -1 || transportType == null || baudRate == null || parityBit == null;
    }

}
