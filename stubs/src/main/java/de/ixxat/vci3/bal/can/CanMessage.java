package de.ixxat.vci3.bal.can;

/** Stand-in for the IXXAT VCI3 Java API: one CAN frame. */
public class CanMessage {
  public int m_dwIdentifier;
  public byte[] m_abData = new byte[0];
  public byte m_bDataLength;
  public boolean m_fExtendedFrameFormat;
  public boolean m_fRemoteTransmissionRequest;
  public int m_dwTimestamp;
  public boolean m_fSelfReception;
}
