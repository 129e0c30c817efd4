package com.mitatro.jct.provider.properties;

/**
 * Builder class for property Maintenance connection. Creates and configures properties of type
 * {@link ConnectionPropertyMaintenance} and associates them to Maintenance connection services.
 */
public class ConnectionPropertyMaintenanceBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyMaintenance, ConnectionPropertyMaintenanceBuilder> {

  /**
   * Create a new Maintenance connection builder.
   */
  public ConnectionPropertyMaintenanceBuilder() {
    super(new ConnectionPropertyMaintenance());
  }

  /**
   * Sets the com port for the Maintenance connection.
   *
   * @param comPort
   *          the maintenance com port name.
   *
   * @return the builder.
   */
  public ConnectionPropertyMaintenanceBuilder withComPort(final String comPort) {
    // Only the port name can be set here, so the other members keep their defaults. build() also
    // needs withConnnectionType to have been called.
    property.setPortName(comPort);
    return this;
  }

}
