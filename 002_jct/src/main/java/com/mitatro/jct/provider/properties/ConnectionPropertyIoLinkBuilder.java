package com.mitatro.jct.provider.properties;

import com.mitatro.jct.iolink.TransportType;

/**
 * Builder class for property IOLink connection. Creates and configures properties of type
 * {@link ConnectionPropertyIoLink} and associates them to IOLink connection services.
 */
public class ConnectionPropertyIoLinkBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyIoLink, ConnectionPropertyIoLinkBuilder> {

  /**
   * Create a new IO-Link connection builder.
   */
  public ConnectionPropertyIoLinkBuilder() {
    // The transport type is optional for validation; only the com port and the connection type are
    // required.
    super(new ConnectionPropertyIoLink());
  }

  /**
   * Sets the com port for the IO-Link connection.
   *
   * @param comPort
   *          the IO-Link com port name.
   *
   * @return the builder.
   */
  public ConnectionPropertyIoLinkBuilder withComPort(final String comPort) {
    // A null port makes build() fail, but an empty string does not.
    property.setComPort(comPort);
    return this;
  }

  /**
   * Sets the IO-Link transport type.
   *
   * @param transportType
   *          the IO-Link {@link TransportType}.
   *
   * @return the builder.
   */
  public ConnectionPropertyIoLinkBuilder withTransportType(final TransportType transportType) {
    property.setTransportType(transportType);
    return this;
  }

}
