package peak.can.basic;

/** Stand-in for PCAN-Basic: frame types. */
public enum TPCANMessageType {
  /**
   * No extended-frame type here, unlike PCAN-Basic.
   */
  PCAN_MESSAGE_STANDARD((byte) 0x00),
  PCAN_MESSAGE_RTR((byte) 0x01);

  private final byte value;

  TPCANMessageType(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }
}
