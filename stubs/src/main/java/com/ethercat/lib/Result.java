package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: success flag and message (or string value). */
public class Result {
  private final boolean result;
  private final String message;

  public Result(boolean result, String message) {
    this.result = result;
    this.message = message;
  }

  public boolean GetResult() {
    return result;
  }

  public String GetMessage() {
    return message;
  }
}
