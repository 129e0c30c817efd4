package com.mitatro.jct.provider.properties;

/**
 * Builder class for properties of type {@link ConnectionPropertyCanIxxat} and which associates them to CAN
 * services/filter of the ixxat hardware
 */
public class ConnectionPropertyCanIxxatBuilder extends ConnectionPropertyCanBuilder {

  /**
   * Create a new ixxat CAN connection builder.
   */
  public ConnectionPropertyCanIxxatBuilder() {
    // Each builder owns one new property. Reusing a builder after build() keeps changing the
    // property already returned.
    super(new ConnectionPropertyCanIxxat());
  }

}
