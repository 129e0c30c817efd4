package de.ixxat.vci3.bal;

/** Stand-in for the IXXAT VCI3 Java API: bus types per socket (1 = CAN). */
public class BalFeatures {
  public short[] m_awBusType = {1};
}
