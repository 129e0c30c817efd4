package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: a result with bytes as chars. */
public class ResultCharArray extends Result {
  private final CharVector data;

  public ResultCharArray(boolean result, String message, CharVector data) {
    super(result, message);
    this.data = data;
  }

  public CharVector getCharArray() {
    return data;
  }
}
