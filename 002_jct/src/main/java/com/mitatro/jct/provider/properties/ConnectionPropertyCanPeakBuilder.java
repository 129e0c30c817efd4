package com.mitatro.jct.provider.properties;

/**
 * Builder class for properties of type {@link ConnectionPropertyCanPeak} and which associates them to CAN
 * services/filter of the peak hardware
 */
public class ConnectionPropertyCanPeakBuilder extends ConnectionPropertyCanBuilder {

  /**
   * Create a new PEAK CAN connection builder.
   */
  public ConnectionPropertyCanPeakBuilder() {
    // Each builder gets a new property, so two builders never share settings.
    super(new ConnectionPropertyCanPeak());
  }

}
