package peak.can.basic;

/** Stand-in for PCAN-Basic: channel handles. Only PCAN_USBBUS1 has a (virtual) adapter. */
public enum TPCANHandle {
  PCAN_NONEBUS,
  PCAN_USBBUS1,
  PCAN_USBBUS2;

  public static boolean isPCANUSBHardware(TPCANHandle handle) {
    return handle == PCAN_USBBUS1;
  }
}
