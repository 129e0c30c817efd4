package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of int (capacity() is its size). */
public class IntVector {
  private final List<Integer> items = new ArrayList<>();

  public void add(int value) {
    items.add(value);
  }

  public int get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
