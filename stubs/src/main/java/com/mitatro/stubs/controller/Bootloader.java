package com.mitatro.stubs.controller;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in controller's bootloader. It takes over when the firmware restarts with bit 0x80
 * set in 1F51:01 (restart: "boot" or 0x3n747372 written to 2800:01; 1000:00 then reads "boot"),
 * and answers bootloader frames (general 8-byte, version-3 16-byte and encrypted 32-byte headers)
 * with a general frame whose data is OKAY, FAILED or the values asked for. Over the object
 * dictionary a frame goes to 1F50:01 and is run by writing 5 to 1F51:01, which reads 0 when the
 * answer is in 1F50:01. Written blocks are kept by address; REBOOT and CONTINUE return to the
 * firmware. Its identity comes from the "bootloader" line of the data file.
 */
public class Bootloader {
  static final int MAGIC = 0x2085;
  static final int GET_VERSION = 0xB5A4;
  static final int GET_VERSION2 = 0xB5A7;
  static final int GET_UID = 0xB5A6;
  static final int GET_ANSWER = 0xE7C2;
  static final int SELECT_CONTROLLER = 0x8500;
  static final int ERASE_SECTOR = 0xAF52;
  static final int WRITE_FLASH = 0x36B5;
  static final int WRITE_DATAFLASH = 0xDFCC;
  static final int CHECKSUM = 0xD061;
  static final int REBOOT = 0xCBE1;
  static final int CONTINUE = 0x9963;
  static final int ADD_KEY = 0xF86B;
  static final int ADD_KEY_ANSWER = 0x6F28;
  private static final long BOOT = 0x746F6F62L;
  private static final int CRC_INIT = 0x12345678;
  private static final int[] CRC_TABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int crc = i << 24;
      for (int j = 0; j < 8; j++) {
        crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
      }
      CRC_TABLE[i] = crc;
    }
  }

  private final ObjectDictionary od;
  private final long[] identity;
  private final String tag;
  private final long firmwareDeviceType;
  private final Map<Long, byte[]> flash = Collections.synchronizedMap(new TreeMap<>());
  private final List<Long> erased = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean active;
  private byte[] keys = new byte[0];
  private byte[] lastAnswer = new byte[0];

  /**
   * @param identity product id, hardware version, bootloader version, hardware group, field buses
   */
  public Bootloader(ObjectDictionary od, long[] identity, String tag) {
    this.od = od;
    this.identity = identity.clone();
    this.tag = tag;
    long deviceType = 0;
    try {
      deviceType = od.readNumber(0x1000, 0);
    } catch (ObjectDictionary.OdException e) {
      // no device type object
    }
    this.firmwareDeviceType = deviceType;
    od.addWriteListener(this::onWrite);
  }

  public boolean isActive() {
    return active;
  }

  /** Blocks written to the internal flash, by address (encrypted frames as received). */
  public Map<Long, byte[]> getFlash() {
    return flash;
  }

  public List<Long> getErasedSectors() {
    return erased;
  }

  public byte[] getKeys() {
    return keys.clone();
  }

  private void onWrite(int[] address) {
    try {
      if (address[0] == 0x2800 && address[1] == 1) {
        long command = od.readNumber(0x2800, 1);
        if (command == BOOT || (command & 0xFFFFFF) == 0x747372) {
          if (od.readNumber(0x1F51, 1) == 0x80) {
            enter();
          } else {
            leave();
          }
        }
      } else if (active && address[0] == 0x1F51 && address[1] == 1 && od.readNumber(0x1F51, 1) == 5) {
        od.write(0x1F50, 1, handle(od.read(0x1F50, 1)));
        od.writeNumber(0x1F51, 1, 0);
      }
    } catch (ObjectDictionary.OdException e) {
      // the objects of the restart protocol are missing: no restart
    }
  }

  /** Restarts into the bootloader. */
  public void enter() throws ObjectDictionary.OdException {
    active = true;
    od.writeNumber(0x1000, 0, BOOT);
    od.writeNumber(0x1F51, 1, 0);
  }

  /** Restarts into the firmware. */
  public void leave() throws ObjectDictionary.OdException {
    active = false;
    od.writeNumber(0x1000, 0, firmwareDeviceType);
    od.writeNumber(0x1F51, 1, 0);
  }

  /** Answers one bootloader frame. */
  public synchronized byte[] handle(byte[] frame) {
    if (frame.length < 8) {
      return answer(0, "FAILED");
    }
    ByteBuffer in = ByteBuffer.wrap(frame);
    int headerLength = in.getShort(0) & 0xFFFF;
    int version = in.getShort(2) & 0xFFFF;
    int command = in.getShort(4) & 0xFFFF;
    int length = in.getShort(6) & 0xFFFF;
    if (headerLength > frame.length || headerLength + length > frame.length) {
      return answer(command, "FAILED");
    }
    byte[] data = Arrays.copyOfRange(frame, headerLength, headerLength + length);
    long address = headerLength >= 16 ? in.getInt(8) & 0xFFFFFFFFL : 0;
    if (version == 0x0300 && in.getInt(12) != crc(data)) {
      return answer(command, "FAILED");
    }
    if (command == GET_ANSWER) {
      return lastAnswer;
    }
    lastAnswer = run(command, address, data);
    return lastAnswer;
  }

  private byte[] run(int command, long address, byte[] data) {
    switch (command) {
      case GET_VERSION: {
        ByteBuffer values = ByteBuffer.allocate(12 + tag.length());
        values.putInt((int) identity[0]).putInt((int) identity[1]).putInt((int) identity[2]);
        values.put(tag.getBytes(StandardCharsets.US_ASCII));
        return answer(command, values.array());
      }
      case GET_VERSION2:
        return answer(command, ByteBuffer.allocate(8).putInt((int) identity[3]).putInt((int) identity[4]).array());
      case GET_UID:
        return answer(command, ByteBuffer.allocate(12).putLong(0x5354414E44494E00L).putInt(1).array());
      case ERASE_SECTOR:
        erased.add(address);
        return answer(command, "OKAY");
      case WRITE_FLASH:
      case WRITE_DATAFLASH:
        flash.put(command == WRITE_FLASH ? address : 0x100000000L + address, data);
        return answer(command, "OKAY");
      case ADD_KEY:
        keys = Arrays.copyOfRange(data, Math.min(2, data.length), data.length);
        return answer(ADD_KEY_ANSWER, "OKAY");
      case REBOOT:
      case CONTINUE:
        try {
          leave();
        } catch (ObjectDictionary.OdException e) {
          active = false;
        }
        return answer(command, "OKAY");
      case MAGIC:
      case SELECT_CONTROLLER:
      case CHECKSUM:
      case 0x6C93: // start address
      case 0x6059: // firmware id
      case 0xDFEB: // erase data flash block
      case 0xDFEE: // erase data flash chip
      case 0xEE01: // write EEPROM
      case 0xEE02: // write ESI EEPROM
        return answer(command, "OKAY");
      default:
        return answer(command, "FAILED");
    }
  }

  private static byte[] answer(int command, String text) {
    return answer(command, text.getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] answer(int command, byte[] data) {
    return ByteBuffer.allocate(8 + data.length).putShort((short) 8).putShort((short) 0x0200).putShort((short) command)
        .putShort((short) data.length).put(data).array();
  }

  /** The bootloader's CRC-32 (polynomial 0x04C11DB7, start 0x12345678) of version-3 frames. */
  static int crc(byte[] data) {
    int crc = CRC_INIT;
    for (byte b : data) {
      crc = (crc << 8 | b & 0xFF) ^ CRC_TABLE[(crc >> 24) & 0xFF];
    }
    return crc;
  }
}
