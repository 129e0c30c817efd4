package de.ixxat.vci3.bal.can;

/** Stand-in for the IXXAT VCI3 Java API: 80 MHz clock, scheduler tick 0.1 ms, bus load feature. */
public class CanCapabilities {
  public int m_dwFeatures = 0x10;
  public int m_dwClockFreq = 80_000_000;
  public int m_dwCmsDivisor = 8000;
  public int m_dwCmsMaxTicks = 0xFFFF;
}
