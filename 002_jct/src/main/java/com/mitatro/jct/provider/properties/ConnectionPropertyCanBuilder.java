package com.mitatro.jct.provider.properties;

import com.mitatro.jct.can.Bitrate;

/**
 * Builder class for property CAN connection. Creates and configures properties of type {@link ConnectionPropertyCan}
 * and associates them to CAN connection services.
 */
public abstract class ConnectionPropertyCanBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyCan, ConnectionPropertyCanBuilder> {

  /**
   * The constructor for the CAN connection property builder with the property to configure.
   *
   * @param property
   *          the CAN connection property to configure.
   */
  public ConnectionPropertyCanBuilder(final ConnectionPropertyCan property) {
    // Subclasses supply the concrete property, and that property fixes the field bus type.
    super(property);
  }

  /**
   * Set the CAN adapter id.
   *
   * @param ixxatAdapterId
   *          the ixxat adapter id.
   *
   * @return the builder.
   */
  public ConnectionPropertyCanBuilder withIxxatAdapterId(final String ixxatAdapterId) {
    // All three adapter setters write the same adapterId field, so the last call wins whatever its
    // adapter kind.
    property.setAdapterId(ixxatAdapterId);
    return this;
  }

  /**
   * Set the CAN adapter id.
   *
   * @param peakAdapterId
   *          the peak adapter id.
   *
   * @return the builder.
   */
  public ConnectionPropertyCanBuilder withPeakAdapterId(final String peakAdapterId) {
    // This writes the same field as withIxxatAdapterId. The builder class decides the field bus
    // type, not this method name.
    property.setAdapterId(peakAdapterId);
    return this;
  }

  /**
   * Set the CAN adapter id.
   *
   * @param zkUsbCanComPort
   *          the ZKUsb CAN com port.
   *
   * @return the builder.
   */
  public ConnectionPropertyCanBuilder withZkUsbCanComPort(final String zkUsbCanComPort) {
    property.setAdapterId(zkUsbCanComPort);
    return this;
  }

  /**
   * Set the CANopen node id.
   *
   * @param nodeId
   *          the CANopen node id.
   *
   * @return the builder.
   */
  public ConnectionPropertyCanBuilder withNodeId(final int nodeId) {
    // The id is stored as given. build() rejects ids outside 1 to 127.
    property.setNodeId(nodeId);
    return this;
  }

  /**
   * Set the CAN bitrate. Every CANopen node of a CAN-Bus has the same bitrate.
   *
   * @param bitrate
   *          the CAN bitrate.
   *
   * @return the builder.
   */
  public ConnectionPropertyCanBuilder withBitrate(final Bitrate bitrate) {
    // A null bitrate makes build() fail with "Bitrate not set".
    property.setBitrate(bitrate);
    return this;
  }

}
