package peak.can.basic;

/** Stand-in for PCAN-Basic: receive time. */
public class TPCANTimestamp {
  private long millis;

  public long getMillis() {
    return millis;
  }

  public void setMillis(long millis) {
    this.millis = millis;
  }
}
