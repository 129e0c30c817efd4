package com.mitatro.jct.provider.properties;

import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Map;

/**
 * Implementation of the Ethernet connection property.
 */
public class ConnectionPropertyEthernet extends AbstractConnectionProperty {

  /**
   * The IP address to communicate with the controller.
   */
  private Inet4Address inetAddress;

  /**
   * The remote MAC address only needed for Bootloader.
   */
  private MacAddress remoteMac;

  /**
   * The local network interface to use.
   */
  private NetworkInterface networkInterface;

  /**
   * The current field bus type.
   */
  private FieldBusType fieldBusType;

  /**
   * Hidden constructor.
   */
  ConnectionPropertyEthernet() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldBusType getFieldBusType() {
    // This may be null until it is set. A null value makes every connection type invalid.
    return this.fieldBusType;
  }

  /**
   * Returns the IP address.
   *
   * @return the IP address.
   */
  public Inet4Address getInetAddress() {
    return inetAddress;
  }

  /**
   * Set the IP address.
   *
   * @param inetAddress
   *          the IP address.
   */
  void setInetAddress(final Inet4Address inetAddress) {
    this.inetAddress = inetAddress;
  }

  /**
   * Returns the remote MAC address.
   *
   * @return the remote MAC address.
   */
  public MacAddress getRemoteMac() {
    return remoteMac;
  }

  /**
   * Set the remote MAC address.
   *
   * @param remoteMac
   *          the remote MAC address.
   */
  public void setRemoteMac(final MacAddress remoteMac) {
    this.remoteMac = remoteMac;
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
   * Set the network interface.
   *
   * @param networkInterface
   *          the network interface.
   */
  void setNetworkInterface(final NetworkInterface networkInterface) {
    this.networkInterface = networkInterface;
  }

  /**
   * Set the field bus type.
   *
   * @param fieldBusType
   *          the field bus type.
   */
  public void setFieldBusType(final FieldBusType fieldBusType) {
    this.fieldBusType = fieldBusType;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Sets only the {@link ConnectionType#FIRMWARE} and {@link ConnectionType#BOOTLOADER} validation state to
   * <code>false</code>. All other {@link ConnectionType}s are always valid state.
   */
  @Override
  public Map<ConnectionType, Boolean> getValidationMap() {
    // Without both the field bus type and the connection type, nothing is valid, not even ANY.
    if (this.fieldBusType == null || this.connectionType == null) {
      return getDefault(false);
    }
    // Every type starts valid, and only entries whose requirements are missing are cleared. ANY
    // stays true once both types are set.
    final Map<ConnectionType, Boolean> validationMap = getDefault(true);
    // Firmware needs an IP address. The rule applies only when the connection type is FIRMWARE, so
    // a BOOTLOADER property keeps FIRMWARE marked valid.
    if (this.inetAddress == null && this.connectionType == ConnectionType.FIRMWARE) {
      validationMap.put(ConnectionType.FIRMWARE, Boolean.FALSE);
    }
    // The bootloader needs either an IP address, or both the network interface and the remote MAC.
    // Example: no IP, interface set and MAC null fails; an IP address alone passes.
    if (this.connectionType == ConnectionType.BOOTLOADER && this.inetAddress == null && (this.networkInterface == null || this.remoteMac == null)) {
      validationMap.put(ConnectionType.BOOTLOADER, Boolean.FALSE);
    }
    return validationMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidationMessage() {
    // This follows getValidationMap's rules in the same order, so the message explains the first
    // rule that failed.
    if (this.fieldBusType == null) {
      return "Field bus type not set";
    }
    if (this.connectionType == null) {
      return "Connection type not set";
    }
    if (this.inetAddress == null && this.connectionType == ConnectionType.FIRMWARE) {
      return "IP address not set. This is necessary to connect to the firmware";
    }
    if (this.connectionType == ConnectionType.BOOTLOADER && this.inetAddress == null && (this.networkInterface == null || this.remoteMac == null)) {
      return "The IP address, the MAC address and the network interface are not set. Either set the IP address to connect to a controller running a firmware to restart to bootloader, or give the network interface and the remote MAC address to connect to a controller running a bootloader";
    }
    return EMPTY_VALIDATION_MESSAGE;
  }

}
