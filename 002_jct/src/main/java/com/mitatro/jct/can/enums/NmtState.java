package com.mitatro.jct.can.enums;

/**
 * state of the NMT machine
 */
public enum NmtState {
  /**
   * Declaration order fixes the ordinals; add new states at the end to keep existing ones.
   */
  UNKNOWN,
  BOOTUP,
  INIT,
  DISCONNTECTED,
  CONNECTING,
  PREPARING,
  STOP,
  PRE_OPERATIONAL,
  OPERATIONAL,
}
