package peak.can.basic;

/** Stand-in for PCAN-Basic: hardware types of non-plug-and-play channels. */
public enum TPCANType {
  PCAN_TYPE_NONE
}
