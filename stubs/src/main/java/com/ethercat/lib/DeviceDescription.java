/*
 * Immutable holder of one slave's name and ids, set only by its constructor.
 */
package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: identity of one slave. */
public class DeviceDescription {
  private final String name;
  private final int deviceNumber;
  private final long serialNumber;
  private final int uniqueId;
  private final long vendorId;

  public DeviceDescription(String name, int deviceNumber, long serialNumber, int uniqueId, long vendorId) {
    this.name = name;
    this.deviceNumber = deviceNumber;
    this.serialNumber = serialNumber;
    this.uniqueId = uniqueId;
    this.vendorId = vendorId;
  }

  public String getName() {
    return name;
  }

  public int getDeviceNumber() {
    return deviceNumber;
  }

  public long getSerialNumber() {
    return serialNumber;
  }

  public int getUniqueId() {
    return uniqueId;
  }

  public long getVendorId() {
    return vendorId;
  }
}
