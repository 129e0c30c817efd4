package de.ixxat.vci3.bal.can;

/** Stand-in for the IXXAT VCI3 Java API: a bit rate in bit/s. */
public class CanBitrate {
  private final int bitrate;

  public CanBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  public int getBitrate() {
    return bitrate;
  }
}
