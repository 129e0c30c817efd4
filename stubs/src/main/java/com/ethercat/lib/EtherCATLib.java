/*
 * Simulates a master over the slaves of EtherCatNetwork. openHardware checks only that the
 * interface name exists, then rescans: the lists are cleared, the configured controller slaves are
 * attached, and each network slave is listed as PRE_OPERATIONAL with uid equal to list index plus
 * one. Object dictionary, file and EEPROM calls turn a slave's RuntimeException into a failed
 * result. EEPROM images sit in a static weak map keyed by the slave object, not by the master.
 */
package com.ethercat.lib;

import com.mitatro.stubs.ethercat.EtherCatNetwork;
import com.mitatro.stubs.ethercat.EtherCatSlave;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the EtherCAT master library: a master in Java with no network access of its
 * own. Opening a network interface scans the slaves attached to {@link EtherCatNetwork}; the
 * master keeps their AL states and ESI EEPROMs (16 KiB, erased 0xFF) and passes CoE and FoE to
 * them. Slave ids count from 1 in bus order.
 */
public class EtherCATLib {
  private static final int EEPROM_SIZE = 16 * 1024;
  private static final Map<EtherCatSlave, byte[]> EEPROMS = Collections.synchronizedMap(new WeakHashMap<>());

  private final List<EtherCatSlave> slaves = new ArrayList<>();
  private final List<EtherCatState> states = new ArrayList<>();
  private boolean open;

  public void setLoggingLevel(LogLevel level) {
  }

  /**
   * collectDeviceInformation has no effect here; rescanBus lists the same data either way.
   */
  public Result openHardware(String ifname, boolean collectDeviceInformation) {
    try {
      if (ifname == null || NetworkInterface.getByName(ifname) == null) {
        return new Result(false, "No network interface " + ifname);
      }
    } catch (SocketException e) {
      return new Result(false, e.getMessage());
    }
    open = true;
    return rescanBus(collectDeviceInformation);
  }

  public void closeHardware() {
    open = false;
    slaves.clear();
    states.clear();
  }

  public Result rescanBus(boolean collectDeviceInformation) {
    if (!open) {
      return new Result(false, "Hardware not open");
    }
    slaves.clear();
    states.clear();
    com.mitatro.stubs.controller.EtherCatControllerSlave.attachConfiguredSlaves();
    for (EtherCatSlave slave : EtherCatNetwork.slaves()) {
      slaves.add(slave);
      states.add(EtherCatState.PRE_OPERATIONAL);
    }
    return new Result(true, slaves.size() + " slaves found");
  }

  public Result startBusToOperational() {
    return setAll(EtherCatState.OPERATIONAL);
  }

  public Result startBusToPreOperational() {
    return setAll(EtherCatState.PRE_OPERATIONAL);
  }

  public Result startBusToBoot() {
    return setAll(EtherCatState.BOOT);
  }

  private Result setAll(EtherCatState state) {
    if (!open) {
      return new Result(false, "Hardware not open");
    }
    for (int uid = 1; uid <= slaves.size(); uid++) {
      setState(uid, state);
    }
    return new Result(true, "OK");
  }

  private void setState(int uid, EtherCatState state) {
    states.set(uid - 1, state);
    slaves.get(uid - 1).stateChanged(state.name());
  }

  private boolean exists(int uid) {
    return open && uid >= 1 && uid <= slaves.size();
  }

  public Result putDeviceInBootMode(int uid) {
    return changeState(uid, EtherCatState.BOOT, "Already in Boot");
  }

  public Result putDeviceInInitMode(int uid) {
    return changeState(uid, EtherCatState.INIT, "Already in Init");
  }

  public Result putDeviceFromBootToOpMode(int uid) {
    return changeState(uid, EtherCatState.OPERATIONAL, "Already in Operational");
  }

  private Result changeState(int uid, EtherCatState state, String already) {
    if (!exists(uid)) {
      return new Result(false, "No slave " + uid);
    }
    if (states.get(uid - 1) == state) {
      return new Result(true, already);
    }
    setState(uid, state);
    return new Result(true, "OK");
  }

  public EtherCatState getOneDeviceState(int uid) {
    return exists(uid) ? states.get(uid - 1) : EtherCatState.ERROR;
  }

  public EthernetDevicesDescriptionVector getEthernetDevicesDescriptionList() {
    EthernetDevicesDescriptionVector vector = new EthernetDevicesDescriptionVector();
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        vector.add(new EthernetDevicesDescription(networkInterface.getName(), networkInterface.getDisplayName()));
      }
    } catch (SocketException e) {
      // no interfaces to offer
    }
    return vector;
  }

  public DeviceDescriptionVector getEtherCatDeviceList() {
    DeviceDescriptionVector vector = new DeviceDescriptionVector();
    for (int uid = 1; uid <= slaves.size(); uid++) {
      EtherCatSlave slave = slaves.get(uid - 1);
      // Both deviceNumber and uniqueId are the bus position here.
      vector.add(new DeviceDescription(slave.getName(), uid, slave.getSerialNumber(), uid, slave.getVendorId()));
    }
    return vector;
  }

  public IntVector getDeviceIdList() {
    IntVector vector = new IntVector();
    for (int uid = 1; uid <= slaves.size(); uid++) {
      vector.add(uid);
    }
    return vector;
  }

  public ResultLong readOdNumberRaw(int uid, int index, short subIndex) {
    if (!exists(uid)) {
      return new ResultLong(false, "No slave " + uid, 0);
    }
    try {
      return new ResultLong(true, "OK", slaves.get(uid - 1).readNumber(index, subIndex));
    } catch (RuntimeException e) {
      return new ResultLong(false, e.getMessage(), 0);
    }
  }

  public Result readOdString(int uid, int index, boolean isOctetString) {
    if (!exists(uid)) {
      return new Result(false, "No slave " + uid);
    }
    try {
      return new Result(true, slaves.get(uid - 1).readString(index, isOctetString));
    } catch (RuntimeException e) {
      return new Result(false, e.getMessage());
    }
  }

  public Result writeOdNumberRaw(int uid, int index, short subIndex, int length, long value) {
    if (!exists(uid)) {
      return new Result(false, "No slave " + uid);
    }
    try {
      slaves.get(uid - 1).writeNumber(index, subIndex, length, value);
      return new Result(true, "OK");
    } catch (RuntimeException e) {
      return new Result(false, e.getMessage());
    }
  }

  public Result writeFileOverEtherCat(int uid, CharVector data, String fileName) {
    if (!exists(uid)) {
      return new Result(false, "No slave " + uid);
    }
    byte[] bytes = new byte[(int) data.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) data.get(i);
    }
    try {
      slaves.get(uid - 1).writeFile(fileName, bytes);
      return new Result(true, "OK");
    } catch (RuntimeException e) {
      return new Result(false, e.getMessage());
    }
  }

  public ResultCharArray readFileOverEtherCat(int uid, String fileName) {
    CharVector vector = new CharVector();
    if (!exists(uid)) {
      return new ResultCharArray(false, "No slave " + uid, vector);
    }
    try {
      for (byte b : slaves.get(uid - 1).readFile(fileName)) {
        vector.add((char) (b & 0xFF));
      }
      return new ResultCharArray(true, "OK", vector);
    } catch (RuntimeException e) {
      return new ResultCharArray(false, e.getMessage(), vector);
    }
  }

  private byte[] eeprom(int uid) {
    return EEPROMS.computeIfAbsent(slaves.get(uid - 1), slave -> {
      byte[] eeprom = new byte[EEPROM_SIZE];
      java.util.Arrays.fill(eeprom, (byte) 0xFF);
      return eeprom;
    });
  }

  /** Writes the bytes (one per short) from the word address on. */
  public Result writeEsiEeprom(int uid, int wordAddress, ShortVector data) {
    if (!exists(uid)) {
      return new Result(false, "No slave " + uid);
    }
    byte[] eeprom = eeprom(uid);
    if (wordAddress < 0 || wordAddress * 2L + data.size() > eeprom.length) {
      return new Result(false, "Address out of range");
    }
    for (int i = 0; i < data.size(); i++) {
      eeprom[wordAddress * 2 + i] = (byte) data.get(i);
    }
    return new Result(true, "OK");
  }

  /** Reads count 32-bit little-endian values from the word address on. */
  public ResultLongArray readEsiEeprom(int uid, int wordAddress, int count) {
    LongVector vector = new LongVector();
    if (!exists(uid)) {
      return new ResultLongArray(false, "No slave " + uid, vector);
    }
    byte[] eeprom = eeprom(uid);
    if (wordAddress < 0 || wordAddress * 2L + count * 4L > eeprom.length) {
      return new ResultLongArray(false, "Address out of range", vector);
    }
    for (int i = 0; i < count; i++) {
      int offset = wordAddress * 2 + i * 4;
      long value = 0;
      for (int b = 3; b >= 0; b--) {
        value = (value << 8) | (eeprom[offset + b] & 0xFF);
      }
      vector.add(value);
    }
    return new ResultLongArray(true, "OK", vector);
  }
}
