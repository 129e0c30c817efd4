package com.mitatro.jct.provider.properties;

import java.net.NetworkInterface;

/**
 * Builder class for EtherCat connection. Creates and configures properties of type {@link ConnectionPropertyEtherCat}
 * and associates them to EtherCAT connection services.
 */
public class ConnectionPropertyEtherCatBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyEtherCat, ConnectionPropertyEtherCatBuilder> {

  /**
   * Create a new EtherCAT connection property builder.
   */
  public ConnectionPropertyEtherCatBuilder() {
    super(new ConnectionPropertyEtherCat());
  }

  /**
   * Set a new device id.
   *
   * @param deviceId
   *          the device id to set.
   *
   * @return the builder.
   */
  public ConnectionPropertyEtherCatBuilder withDeviceId(final int deviceId) {
    // Zero or negative ids are accepted here but make build() throw once a connection type is set.
    property.setDeviceId(deviceId);
    return this;
  }

  /**
   * Set a new network interface.
   *
   * @param networkInterface
   *          the network interface used to send and receive messages with the EtherCAT bus.
   *
   * @return the builder.
   */
  public ConnectionPropertyEtherCatBuilder withNetworkInterface(final NetworkInterface networkInterface) {
    // A null interface makes build() throw with the network interface message.
    property.setNetworkInterface(networkInterface);
    return this;
  }

}
