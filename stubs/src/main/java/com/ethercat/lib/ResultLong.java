package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: a result with a number. */
public class ResultLong extends Result {
  private final long value;

  public ResultLong(boolean result, String message, long value) {
    super(result, message);
    this.value = value;
  }

  public long getLong() {
    return value;
  }
}
