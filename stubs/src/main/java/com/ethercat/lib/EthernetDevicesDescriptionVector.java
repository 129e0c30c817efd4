package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of EthernetDevicesDescription (capacity() is its size). */
public class EthernetDevicesDescriptionVector {
  private final List<EthernetDevicesDescription> items = new ArrayList<>();

  public void add(EthernetDevicesDescription value) {
    items.add(value);
  }

  public EthernetDevicesDescription get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
