package com.mitatro.jct.provider.properties;

import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.ParityBit;

import java.util.Map;

/**
 * Implementation of the Modbus RTU connection property.
 */
public class ConnectionPropertyModbusRtu extends AbstractConnectionProperty {

  /**
   * The COM port.
   */
  private String comPort;

  /**
   * The baud rate.
   */
  private BaudRate baudRate;

  /**
   * The parity bit.
   */
  private ParityBit parityBit;

  /**
   * The address on the Modbus RTU bus.
   */
  private int address;

  /**
   * The transport type.
   */
  private TransportType transportType;

  /**
   * Hidden constructor.
   */
  ConnectionPropertyModbusRtu() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldBusType getFieldBusType() {
    // This is a constant, whatever the transport type.
    return FieldBusType.MRTU;
  }

  /**
   * Return the Modbus RTU com port.
   *
   * @return the Modbus RTU com port.
   */
  public String getComPort() {
    return comPort;
  }

  /**
   * Sets the Modbus RTU com port.
   *
   * @param comPort
   *          the Modbus RTU com port.
   */
  void setComPort(final String comPort) {
    this.comPort = comPort;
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
   *          the baud rate.
   */
  void setBaudRate(final BaudRate baudRate) {
    this.baudRate = baudRate;
  }

  /**
   * Gets the parity bit.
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
   *          the parity bit.
   */
  void setParityBit(final ParityBit parityBit) {
    this.parityBit = parityBit;
  }

  /**
   * Returns the address on the Modbus RTU bus.
   * 
   * @return the address.
   */
  public int getAddress() {
    return address;
  }

  /**
   * Sets the Modbus RTU address.
   * 
   * @param address
   *          the address.
   */
  void setAddress(final int address) {
    // The address is not checked here. A negative value fails validation only with the RTU_SERIAL
    // transport.
    this.address = address;
  }

  /**
   * Returns the Modbus RTU Transport type.
   *
   * @return the Modbus RTU Transport type.
   */
  public TransportType getTransportType() {
    return transportType;
  }

  /**
   * Set the Modbus RTU transport type.
   *
   * @param transportType
   *          the Modbus RTU transport type.
   */
  void setTransportType(final TransportType transportType) {
    this.transportType = transportType;
  }

  /**
   * {@inheritDoc}
   *
   * This implementation returns true if the connection type, ComPort, BaudRate, Parity bit, address and transportType
   * is set.
   */
  @Override
  public Map<ConnectionType, Boolean> getValidationMap() {
    // A negative address fails only with RTU_SERIAL. With any other transport type, any address
    // passes, as does the default of 0. Every other member must be non-null.
    if (connectionType == null || (address < 0 && transportType == TransportType.RTU_SERIAL) || baudRate == null || comPort == null || parityBit == null || transportType == null) {
      return getDefault(false);
    }
    return getDefault(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidationMessage() {
    // The address test comes before the null checks. Example: address -1 and a null transport type
    // skip the address message and reach "Transport type not set".
    if (connectionType == null) {
      return "Connection type not set";
    } else if (address < 0 && transportType == TransportType.RTU_SERIAL) {
      return "Address is invalid";
    } else if (baudRate == null) {
      return "Baudrate not set";
    } else if (comPort == null) {
      return "Com port not set";
    } else if (parityBit == null) {
      return "Parity bit not set";
    } else if (transportType == null) {
      return "Transport type not set";
    }
    return EMPTY_VALIDATION_MESSAGE;
  }

}
