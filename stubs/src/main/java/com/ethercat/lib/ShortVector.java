package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of short (capacity() is its size). */
public class ShortVector {
  private final List<Short> items = new ArrayList<>();

  public void add(short value) {
    items.add(value);
  }

  public short get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
