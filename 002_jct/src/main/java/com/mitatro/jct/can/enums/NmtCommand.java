/*
 * Pairs each NMT command with a fixed integer code, which getValue returns to callers.
 */
package com.mitatro.jct.can.enums;

public enum NmtCommand {
  START(0x01),
  STOP(0x02),
  ENTER_PRE_OP(0x80),
  RESET_NODE(0x81),
  RESET_COMMUNICATION(0x82);

  private int value;

  private NmtCommand(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
