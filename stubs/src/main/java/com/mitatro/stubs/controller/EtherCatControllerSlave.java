package com.mitatro.stubs.controller;

import com.mitatro.stubs.ethercat.EtherCatNetwork;
import com.mitatro.stubs.ethercat.EtherCatSlave;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in controller as an EtherCAT slave: CoE on its object dictionary and FoE files kept
 * by name. In the BOOT state its bootloader answers the frame written to in.cmd in out.cmd. How many slaves are on the segment is the setting jct.stub.ethercat.slaves (system
 * property) or JCT_STUB_ETHERCAT_SLAVES (environment), default 1.
 */
public class EtherCatControllerSlave implements EtherCatSlave {
  private final ObjectDictionary od;
  private final long serialNumber;
  private final Map<String, byte[]> files;

  public EtherCatControllerSlave(ObjectDictionary od, long serialNumber) {
    this.od = od;
    this.serialNumber = serialNumber;
    this.files = od.getFirmware().getFiles();
  }

  /** Plugs the configured number of slaves into the segment once. */
  public static synchronized void attachConfiguredSlaves() {
    if (!EtherCatNetwork.slaves().isEmpty()) {
      return;
    }
    int count = Integer.parseInt(System.getProperty("jct.stub.ethercat.slaves",
        System.getenv().getOrDefault("JCT_STUB_ETHERCAT_SLAVES", "1")).trim());
    for (int i = 1; i <= count; i++) {
      try {
        EtherCatNetwork.attach(new EtherCatControllerSlave(ObjectDictionary.loadDefault(), i));
      } catch (IOException e) {
        throw new IllegalStateException("The stand-in object dictionary cannot be read", e);
      }
    }
  }

  @Override
  public String getName() {
    return "Stand-in controller";
  }

  @Override
  public long getVendorId() {
    return 0x26C;
  }

  @Override
  public long getSerialNumber() {
    return serialNumber;
  }

  @Override
  public long readNumber(int index, int subIndex) {
    try {
      return od.readNumber(index, subIndex);
    } catch (ObjectDictionary.OdException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public void writeNumber(int index, int subIndex, int length, long value) {
    try {
      od.write(index, subIndex, ObjectDictionary.toBytes(value, length));
    } catch (ObjectDictionary.OdException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public String readString(int index, boolean octetString) {
    try {
      return new String(od.read(index, 0), StandardCharsets.ISO_8859_1);
    } catch (ObjectDictionary.OdException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public byte[] readFile(String name) {
    byte[] data = files.get(name);
    if (data == null) {
      throw new IllegalArgumentException("File not found: " + name);
    }
    return data.clone();
  }

  @Override
  public void writeFile(String name, byte[] data) {
    files.put(name, data.clone());
    if ("in.cmd".equals(name) && od.getBootloader().isActive()) {
      files.put("out.cmd", od.getBootloader().handle(data));
    }
  }

  @Override
  public void stateChanged(String state) {
    try {
      if ("BOOT".equals(state)) {
        od.getBootloader().enter();
      } else if (od.getBootloader().isActive()) {
        od.getBootloader().leave();
      }
    } catch (ObjectDictionary.OdException e) {
      throw new IllegalStateException(e);
    }
  }
}
