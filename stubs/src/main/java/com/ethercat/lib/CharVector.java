package com.ethercat.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EtherCAT master library: a vector of char (capacity() is its size). */
public class CharVector {
  private final List<Character> items = new ArrayList<>();

  public void add(char value) {
    items.add(value);
  }

  public char get(int index) {
    return items.get(index);
  }

  public long capacity() {
    return items.size();
  }

  public long size() {
    return items.size();
  }
}
