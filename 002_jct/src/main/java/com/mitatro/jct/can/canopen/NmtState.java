package com.mitatro.jct.can.canopen;

/**
 * NMT state of a node as tracked by the {@link NmtHandler}.
 */
public enum NmtState {
  /**
   * Initial value in every NmtHandler until a recognised state frame for its node arrives.
   */
  UNKNOWN,
  BOOTUP,
  INIT,
  DISCONNTECTED,
  CONNECTING,
  PREPARING,
  STOP,
  PRE_OPERATIONAL,
  OPERATIONAL
}
