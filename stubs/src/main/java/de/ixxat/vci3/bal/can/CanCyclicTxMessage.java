package de.ixxat.vci3.bal.can;

/** Stand-in for the IXXAT VCI3 Java API: a frame the scheduler sends every m_wCycleTime ticks. */
public class CanCyclicTxMessage extends CanMessage {
  public short m_wCycleTime;
  public byte m_bIncrMode;
}
