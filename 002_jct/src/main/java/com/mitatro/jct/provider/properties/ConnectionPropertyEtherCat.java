package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.net.NetworkInterface;
import java.util.Map;

/**
 * The connection property used for the EtherCAT fieldbus.
 */
public class ConnectionPropertyEtherCat extends AbstractConnectionProperty {

  /**
   * The device id.
   */
  private int deviceId;

  /**
   * The network interface used to send and receive messages with the EtherCat bus.
   */
  private NetworkInterface networkInterface;

  /**
   * Hidden constructor.
   */
  ConnectionPropertyEtherCat() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldBusType getFieldBusType() {
    // This is a constant, unlike the Ethernet property, whose field bus type comes from its
    // builder.
    return FieldBusType.ETHERCAT;
  }

  /**
   * Returns the device id.
   *
   * @return the device id.
   */
  public int getDeviceId() {
    return deviceId;
  }

  /**
   * Sets the device id.
   *
   * @param deviceId
   *          the device id.
   */
  void setDeviceId(final int deviceId) {
    // The id is not checked here. build() rejects values of zero or below.
    this.deviceId = deviceId;
  }

  /**
   * Returns the network interface.
   *
   * @return the network interface.
   */
  public NetworkInterface getNetworkInterface() {
    return networkInterface;
  }

  /**
   * Set a new network interface to communicate with the EtherCat bus.
   *
   * @param networkInterface
   *          the network interface used to send and receive Ethernet messages.
   */
  void setNetworkInterface(final NetworkInterface networkInterface) {
    this.networkInterface = networkInterface;
  }

  /**
   *
   * {@inheritDoc}
   *
   * This implementation always returns <code>true</code> if the connection type, network interface and the device id
   * are set.
   */
  @Override
  public Map<ConnectionType, Boolean> getValidationMap() {
    // A device id of 0, the int default, counts as unset, so any positive id passes. The result is
    // the same for every connection type, ANY included.
    if (connectionType == null || networkInterface == null || deviceId <= 0) {
      return getDefault(false);
    }
    return getDefault(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidationMessage() {
    // The conditions and their order match getValidationMap, so the first failing field is
    // reported.
    if (connectionType == null) {
      return "Connection type not set";
    } else if (networkInterface == null) {
      return "Local network interface not set";
    } else if (deviceId <= 0) {
      return "Device id invalid. The device id must be higher than 1. The given device id was: " + deviceId;
    }
    return EMPTY_VALIDATION_MESSAGE;
  }

}
