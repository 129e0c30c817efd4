package peak.can.basic;

/** Stand-in for PCAN-Basic: bit rates. */
public enum TPCANBaudrate {
  PCAN_BAUD_1M, PCAN_BAUD_800K, PCAN_BAUD_500K, PCAN_BAUD_250K, PCAN_BAUD_125K,
  PCAN_BAUD_50K, PCAN_BAUD_20K, PCAN_BAUD_10K
}
