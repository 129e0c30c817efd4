package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of DeviceDescription (capacity() is its size). */
public class DeviceDescriptionVector {
  private final List<DeviceDescription> items = new ArrayList<>();

  public void add(DeviceDescription value) {
    items.add(value);
  }

  public DeviceDescription get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
