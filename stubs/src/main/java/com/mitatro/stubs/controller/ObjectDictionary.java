package com.mitatro.stubs.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The object dictionary of the stand-in controller, held in memory and seeded from a data file
 * (see controller-od.txt). Numbers are kept as little-endian bytes of their type's length.
 * Subindex 0xFF of every object answers the U32 type word (typeCode << 8 | objectCode).
 * A "bootloader" line of the data file gives the identity of its {@link Bootloader}; files, domains
 * and NanoJ are its {@link Firmware}, its sampler a {@link FirmwareSampler}.
 */
public class ObjectDictionary {

  public static final int ABORT_NO_OBJECT = 0x06020000;
  public static final int ABORT_NO_SUBINDEX = 0x06090011;
  public static final int ABORT_READ_ONLY = 0x06010002;

  public static final int OBJECT_VAR = 7;
  public static final int OBJECT_ARRAY = 8;
  public static final int OBJECT_RECORD = 9;

  public static final int TYPE_BOOL = 1;
  public static final int TYPE_REAL32 = 8;
  public static final int TYPE_STRING = 9;
  public static final int TYPE_OCTET_STRING = 0x0A;
  public static final int TYPE_DOMAIN = 0x0F;
  private static final String[] TYPE_NAMES = {null, "BOOL", "S8", "S16", "S32", "U8", "U16", "U32", "REAL32",
      "STRING", "OCTET_STRING", null, null, null, null, "DOMAIN"};
  private static final int[] TYPE_LENGTHS = {0, 1, 1, 2, 4, 1, 2, 4, 4, 0, 0, 0, 0, 0, 0, 0};

  /** An access the object dictionary refuses, with its CANopen abort code. */
  public static class OdException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int abortCode;

    public OdException(int abortCode, String message) {
      super(message);
      this.abortCode = abortCode;
    }

    public int getAbortCode() {
      return abortCode;
    }
  }

  private static final class Entry {
    final int type;
    byte[] value;

    Entry(int type, byte[] value) {
      this.type = type;
      this.value = value;
    }
  }

  private static final class OdObject {
    int objectCode = OBJECT_VAR;
    int typeDefinition;
    final SortedMap<Integer, Entry> entries = new TreeMap<>();
  }

  private final Map<Integer, OdObject> objects = new TreeMap<>();
  private final List<Consumer<int[]>> writeListeners = new ArrayList<>();
  private final Map<Long, byte[]> defaults = new TreeMap<>();
  private Bootloader bootloader;
  private Firmware firmware;

  public static ObjectDictionary load(InputStream in) throws IOException {
    ObjectDictionary od = new ObjectDictionary();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    long[] identity = new long[5];
    String tag = "";
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("bootloader ")) {
        String[] values = line.split("\\s+", 7);
        for (int i = 0; i < identity.length; i++) {
          identity[i] = Long.decode(values[i + 1]);
        }
        tag = values.length > 6 ? values[6] : "";
        continue;
      }
      String[] parts = line.split("\\s+", 3);
      if (!parts[0].contains(":")) {
        OdObject object = od.object(Integer.parseInt(parts[0], 16));
        object.objectCode = "RECORD".equals(parts[1]) ? OBJECT_RECORD : OBJECT_ARRAY;
        object.typeDefinition = parts.length > 2 ? Integer.parseInt(parts[2], 16) : 0;
        continue;
      }
      String[] address = parts[0].split(":");
      int type = typeCode(parts[1]);
      String text = parts.length > 2 ? parts[2] : "";
      od.object(Integer.parseInt(address[0], 16)).entries.put(Integer.parseInt(address[1], 16),
          new Entry(type, encode(type, text)));
    }
    od.objects.forEach((index, object) -> object.entries.forEach((sub, entry) -> od.defaults.put((long) index << 8 | sub, entry.value)));
    od.bootloader = new Bootloader(od, identity, tag);
    od.firmware = new Firmware(od);
    new FirmwareSampler(od);
    return od;
  }

  public static ObjectDictionary loadDefault() throws IOException {
    try (InputStream in = ObjectDictionary.class.getResourceAsStream("controller-od.txt")) {
      return load(in);
    }
  }

  public Bootloader getBootloader() {
    return bootloader;
  }

  public Firmware getFirmware() {
    return firmware;
  }

  private OdObject object(int index) {
    return objects.computeIfAbsent(index, i -> new OdObject());
  }

  private static int typeCode(String name) {
    for (int code = 0; code < TYPE_NAMES.length; code++) {
      if (name.equals(TYPE_NAMES[code])) {
        return code;
      }
    }
    throw new IllegalArgumentException("Unknown type " + name);
  }

  private static byte[] encode(int type, String text) {
    if (isNumber(type)) {
      long value = type == TYPE_REAL32 ? Float.floatToIntBits(Float.parseFloat(text)) : Long.decode(text);
      return toBytes(value, TYPE_LENGTHS[type]);
    }
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static boolean isNumber(int type) {
    return type < TYPE_LENGTHS.length && TYPE_LENGTHS[type] > 0;
  }

  public static byte[] toBytes(long value, int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (value >> (8 * i));
    }
    return bytes;
  }

  public static long toLong(byte[] bytes) {
    long value = 0;
    for (int i = Math.min(bytes.length, 8) - 1; i >= 0; i--) {
      value = (value << 8) | (bytes[i] & 0xFF);
    }
    return value;
  }

  /** Called after every write with {index, subindex}. */
  public synchronized void addWriteListener(Consumer<int[]> listener) {
    writeListeners.add(listener);
  }

  private Entry entry(int index, int subIndex) throws OdException {
    OdObject object = objects.get(index);
    if (object == null) {
      throw new OdException(ABORT_NO_OBJECT, String.format("Object %04X does not exist", index));
    }
    Entry entry = object.entries.get(subIndex);
    if (entry == null) {
      throw new OdException(ABORT_NO_SUBINDEX, String.format("Subindex %04X:%02X does not exist", index, subIndex));
    }
    return entry;
  }

  public synchronized boolean exists(int index, int subIndex) {
    OdObject object = objects.get(index);
    return object != null && (subIndex == 0xFF || object.entries.containsKey(subIndex));
  }

  public synchronized byte[] read(int index, int subIndex) throws OdException {
    if (subIndex == 0xFF && objects.containsKey(index)) {
      return toBytes(typeWord(index), 4);
    }
    return entry(index, subIndex).value.clone();
  }

  public long readNumber(int index, int subIndex) throws OdException {
    return toLong(read(index, subIndex));
  }

  /** The entry's type code; 7 (U32) for the type word at 0xFF. */
  public synchronized int type(int index, int subIndex) throws OdException {
    return subIndex == 0xFF && objects.containsKey(index) ? 7 : entry(index, subIndex).type;
  }

  /** The byte length of the entry's type, 0 for strings and domains. */
  public int length(int index, int subIndex) throws OdException {
    int type = type(index, subIndex);
    return type < TYPE_LENGTHS.length ? TYPE_LENGTHS[type] : 0;
  }

  private long typeWord(int index) {
    OdObject object = objects.get(index);
    if (object.objectCode == OBJECT_RECORD) {
      return ((long) object.typeDefinition << 8) | OBJECT_RECORD;
    }
    int typeSub = object.objectCode == OBJECT_ARRAY ? 1 : 0;
    Entry entry = object.entries.getOrDefault(typeSub, object.entries.isEmpty() ? null : object.entries.get(object.entries.firstKey()));
    return ((long) (entry == null ? 0 : entry.type) << 8) | object.objectCode;
  }

  /** Writes the bytes; numbers are cut or padded to their type's length. */
  public void write(int index, int subIndex, byte[] data) throws OdException {
    List<Consumer<int[]>> listeners;
    synchronized (this) {
      if (subIndex == 0xFF) {
        throw new OdException(ABORT_READ_ONLY, "The type word is read only");
      }
      Entry entry = entry(index, subIndex);
      // Every entry takes writes here, since the stub keeps no access rights, and a number of any
      // length is accepted; a CANopen device refuses a write to a read-only entry with abort
      // 0x06010002 and data of the wrong length with an abort of its own.
      entry.value = isNumber(entry.type) ? java.util.Arrays.copyOf(data, TYPE_LENGTHS[entry.type]) : data.clone();
      listeners = new ArrayList<>(writeListeners);
    }
    for (Consumer<int[]> listener : listeners) {
      listener.accept(new int[] {index, subIndex});
    }
  }

  public void writeNumber(int index, int subIndex, long value) throws OdException {
    write(index, subIndex, toBytes(value, 8));
  }

  /** Makes the object an ARRAY. */
  public synchronized void putArray(int index) {
    object(index).objectCode = OBJECT_ARRAY;
  }

  /** Adds or replaces an entry (for values the device itself keeps, e.g. files and status). */
  public synchronized void put(int index, int subIndex, String typeName, byte[] value) {
    object(index).entries.put(subIndex, new Entry(typeCode(typeName), value.clone()));
  }

  /** Sets every entry of the data file back to its value there. */
  public synchronized void restoreDefaults() {
    defaults.forEach((key, value) -> objects.get((int) (key >> 8)).entries.get((int) (key & 0xFF)).value = value.clone());
  }

  /** All subindexes of an object with their values, in subindex order. */
  public synchronized SortedMap<Integer, byte[]> readObject(int index) throws OdException {
    OdObject object = objects.get(index);
    if (object == null) {
      throw new OdException(ABORT_NO_OBJECT, String.format("Object %04X does not exist", index));
    }
    SortedMap<Integer, byte[]> values = new TreeMap<>();
    object.entries.forEach((sub, entry) -> values.put(sub, entry.value.clone()));
    return values;
  }
}
