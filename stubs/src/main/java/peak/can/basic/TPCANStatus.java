package peak.can.basic;

/** Stand-in for PCAN-Basic: status codes. */
public enum TPCANStatus {
  PCAN_ERROR_OK,
  PCAN_ERROR_QRCVEMPTY,
  PCAN_ERROR_BUSLIGHT,
  PCAN_ERROR_BUSHEAVY,
  PCAN_ERROR_BUSOFF,
  PCAN_ERROR_INITIALIZE,
  PCAN_ERROR_ILLHW
}
