package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: AL states of a slave. */
public enum EtherCatState {
  INIT, PRE_OPERATIONAL, BOOT, SAFE_OPERATIONAL, OPERATIONAL, ACKNOWLEDGE, ERROR
}
