package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of long (capacity() is its size). */
public class LongVector {
  private final List<Long> items = new ArrayList<>();

  public void add(long value) {
    items.add(value);
  }

  public long get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
