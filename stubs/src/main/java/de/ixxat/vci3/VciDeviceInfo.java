package de.ixxat.vci3;

/** Stand-in for the IXXAT VCI3 Java API: what enumeration tells of one adapter. */
public class VciDeviceInfo {
  public long m_qwVciObjectId;
  public String m_strUniqueHardwareId;
}
