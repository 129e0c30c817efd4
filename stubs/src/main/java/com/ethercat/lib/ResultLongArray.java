package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: a result with 32-bit values. */
public class ResultLongArray extends Result {
  private final LongVector data;

  public ResultLongArray(boolean result, String message, LongVector data) {
    super(result, message);
    this.data = data;
  }

  public LongVector getLongArray() {
    return data;
  }
}
