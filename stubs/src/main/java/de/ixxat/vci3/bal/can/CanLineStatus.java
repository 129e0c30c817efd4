package de.ixxat.vci3.bal.can;

/** Stand-in for the IXXAT VCI3 Java API: line status; bus load in percent. */
public class CanLineStatus {
  public byte m_bBusLoad;
}
