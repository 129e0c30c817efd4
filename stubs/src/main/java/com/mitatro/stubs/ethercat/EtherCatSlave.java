package com.mitatro.stubs.ethercat;

/**
 * What a device stand-in offers the EtherCAT master stand-in: CoE access to its object
 * dictionary and FoE files. Failures are thrown with the text the master reports.
 */
public interface EtherCatSlave {

  String getName();

  long getVendorId();

  long getSerialNumber();

  long readNumber(int index, int subIndex);

  void writeNumber(int index, int subIndex, int length, long value);

  String readString(int index, boolean octetString);

  byte[] readFile(String name);

  void writeFile(String name, byte[] data);

  /** Told after each AL state change, e.g. BOOT or back to OPERATIONAL. */
  void stateChanged(String state);
}
