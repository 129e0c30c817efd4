package com.mitatro.jct.provider.properties;

import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.net.Inet4Address;
import java.net.NetworkInterface;

/**
 * Builder class for Ethernet connection. Creates and configures properties of type {@link ConnectionPropertyEthernet}
 * and associates them to Ethernet connection services.
 */
public class ConnectionPropertyEthernetBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyEthernet, ConnectionPropertyEthernetBuilder> {

  /**
   * Create a new ethernet connection property builder.
   */
  public ConnectionPropertyEthernetBuilder() {
    // The field bus type starts out null. Unless withFieldBusType is called, build() fails with
    // "Field bus type not set".
    super(new ConnectionPropertyEthernet());
  }

  /**
   * Set the IP address.
   *
   * @param inetAddress
   *          the IP address.
   *
   * @return the builder.
   */
  public ConnectionPropertyEthernetBuilder withInetAddress(final Inet4Address inetAddress) {
    // The IP address is required for FIRMWARE. For BOOTLOADER it can stand in for the network
    // interface and MAC pair.
    property.setInetAddress(inetAddress);
    return this;
  }

  /**
   * Sets the remote MAC address.
   *
   * @param remoteMac
   *          the remote MAC address.
   *
   * @return the builder.
   */
  public ConnectionPropertyEthernetBuilder withRemoteMacAddress(final MacAddress remoteMac) {
    // The MAC is only looked at for BOOTLOADER without an IP address, and then it is needed
    // together with the network interface.
    property.setRemoteMac(remoteMac);
    return this;
  }

  /**
   * Sets the local network interface.
   *
   * @param networkInterface
   *          the network interface.
   *
   * @return the builder.
   */
  public ConnectionPropertyEthernetBuilder withNetworkInterface(final NetworkInterface networkInterface) {
    property.setNetworkInterface(networkInterface);
    return this;
  }

  /**
   * Set the field bus type.
   *
   * @param fieldBusType
   *          the field bus type.
   *
   * @return the builder.
   */
  public ConnectionPropertyEthernetBuilder withFieldBusType(final FieldBusType fieldBusType) {
    // Any FieldBusType is accepted, and the property reports whatever is set here.
    property.setFieldBusType(fieldBusType);
    return this;
  }

}
