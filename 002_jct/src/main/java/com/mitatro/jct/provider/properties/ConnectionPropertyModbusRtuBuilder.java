package com.mitatro.jct.provider.properties;

import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.ParityBit;

/**
 * Builder class for property Modbus RTU connection. Creates and configures properties of type
 * {@link ConnectionPropertyModbusRtu} and associates them to Modbus RTU connection services.
 */
public class ConnectionPropertyModbusRtuBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyModbusRtu, ConnectionPropertyModbusRtuBuilder> {

  /**
   * Create a new Modbus RTU connection builder.
   */
  public ConnectionPropertyModbusRtuBuilder() {
    // Every member except the address must be set before build(); the address defaults to 0.
    super(new ConnectionPropertyModbusRtu());
  }

  /**
   * Sets the com port for the Modbus RTU connection. Has to be a valid ComPort.
   *
   * @param comPort
   *          the Modbus RTU com port name.
   *
   * @return the builder.
   */
  public ConnectionPropertyModbusRtuBuilder withComPort(final String comPort) {
    // A null port makes build() fail. Apart from that, the string is not checked.
    property.setComPort(comPort);
    return this;
  }

  /**
   * Sets the baud rate.
   *
   * @param baudRate
   *          the new baud rate.
   *
   * @return the builder.
   */
  public ConnectionPropertyModbusRtuBuilder withBaudRate(final BaudRate baudRate) {
    property.setBaudRate(baudRate);
    return this;
  }

  /**
   * Sets the parity bit.
   *
   * @param parityBit
   *          the new parity bit.
   *
   * @return the builder.
   */
  public ConnectionPropertyModbusRtuBuilder withParityBit(final ParityBit parityBit) {
    property.setParityBit(parityBit);
    return this;
  }

  /**
   * Sets the address on the Modbus bus. Must not be negative for the RTU serial transport type.
   *
   * @param address
   *          the address on the Modbus RTU bus.
   *
   * @return the builder.
   */
  public ConnectionPropertyModbusRtuBuilder withAddress(final int address) {
    // Negative values are stored as given. build() rejects them only with the RTU_SERIAL
    // transport.
    property.setAddress(address);
    return this;
  }

  /**
   * Sets the Modbus RTU transport type.
   *
   * @param transportType
   *          the Modbus RTU {@link TransportType}.
   *
   * @return the builder.
   */
  public ConnectionPropertyModbusRtuBuilder withTransportType(final TransportType transportType) {
    // The transport type decides whether the address is checked. A null transport type makes
    // build() fail.
    property.setTransportType(transportType);
    return this;
  }

}
