package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: a network interface the master can use. */
public class EthernetDevicesDescription {
  private final String name;
  private final String description;

  public EthernetDevicesDescription(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
