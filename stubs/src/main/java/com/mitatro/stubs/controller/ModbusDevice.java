package com.mitatro.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The stand-in controller's Modbus application layer: answers the PDU of a request (function
 * code onwards, without address, MBAP or CRC). Speaks the EIT object access (0x2B, MEI 0x0D) with
 * domain chunks and the extended exception (which announces a long value; refused accesses get an
 * ordinary exception), and the read-full-array message (0x42, sub-functions
 * 1 start / 2 next). The user-defined codes are those chosen in the library's ModbusUtil.
 */
public class ModbusDevice {
  static final int FC_EIT = 0x2B;
  static final int MEI_EIT = 0x0D;
  static final int FC_READ_FULL_ARRAY = 0x42;
  static final int SUB_READ_ALL_START = 0x01;
  static final int EXTENDED_EXCEPTION = 0xFF;
  static final int CHUNK = 240;
  private static final int PC_WRITE = 0x01;
  private static final int PC_COUNTER = 0x20;
  private static final int PC_MORE = 0x80;
  private static final int ILLEGAL_FUNCTION = 0x01;
  private static final int ILLEGAL_DATA_ADDRESS = 0x02;

  private final ObjectDictionary od;
  private final ByteArrayOutputStream domainBuffer = new ByteArrayOutputStream();
  private final List<byte[]> pendingArrayChunks = new ArrayList<>();

  public ModbusDevice(ObjectDictionary od) {
    this.od = od;
  }

  Bootloader bootloader() {
    return od.getBootloader();
  }

  public synchronized byte[] handle(byte[] pdu) {
    int functionCode = pdu[0] & 0xFF;
    if (functionCode == FC_EIT && pdu.length >= 12 && (pdu[1] & 0xFF) == MEI_EIT) {
      return objectAccess(pdu);
    }
    if (functionCode == FC_READ_FULL_ARRAY && pdu.length >= 5) {
      return readFullArray(pdu);
    }
    return new byte[] {(byte) (functionCode | 0x80), ILLEGAL_FUNCTION};
  }

  private static int optionalBytes(int protocolOptions) {
    return Integer.bitCount(protocolOptions & 0x26);
  }

  private byte[] objectAccess(byte[] pdu) {
    int pc = pdu[2] & 0xFF;
    int o = optionalBytes(pc);
    int index = ((pdu[5 + o] & 0xFF) << 8) | (pdu[6 + o] & 0xFF);
    int subIndex = pdu[7 + o] & 0xFF;
    int start = ((pdu[8 + o] & 0xFF) << 8) | (pdu[9 + o] & 0xFF);
    int count = ((pdu[10 + o] & 0xFF) << 8) | (pdu[11 + o] & 0xFF);
    try {
      if ((pc & PC_WRITE) != 0) {
        byte[] data = Arrays.copyOfRange(pdu, 12 + o, 12 + o + count);
        write(pc, index, subIndex, start, data);
        return answer(index, subIndex, start, new byte[0]);
      }
      byte[] value = od.read(index, subIndex);
      if (value.length > CHUNK && start == 0 && (pc & (PC_COUNTER | PC_MORE)) == PC_COUNTER) {
        // A long value: announce its length; the client then reads it in chunks.
        byte[] announce = new byte[8];
        System.arraycopy(new byte[] {0x1E, 0x00, (byte) 0xFF, (byte) 0xFF}, 0, announce, 0, 4);
        System.arraycopy(ObjectDictionary.toBytes(value.length, 4), 0, announce, 4, 4);
        return extendedException(announce);
      }
      int from = Math.min(start, value.length);
      return answer(index, subIndex, start, Arrays.copyOfRange(value, from, Math.min(value.length, from + CHUNK)));
    } catch (ObjectDictionary.OdException e) {
      return new byte[] {(byte) (FC_EIT | 0x80), ILLEGAL_DATA_ADDRESS};
    }
  }

  private void write(int pc, int index, int subIndex, int start, byte[] data) throws ObjectDictionary.OdException {
    if ((pc & PC_COUNTER) == 0) {
      od.write(index, subIndex, data);
      return;
    }
    // A domain transfer in chunks: collected from start address 0 on, stored with the last chunk.
    od.read(index, subIndex);
    if (start == 0) {
      domainBuffer.reset();
    }
    domainBuffer.write(data, 0, data.length);
    if ((pc & PC_MORE) == 0) {
      od.write(index, subIndex, domainBuffer.toByteArray());
      domainBuffer.reset();
    }
  }

  private static byte[] answer(int index, int subIndex, int start, byte[] data) {
    byte[] answer = new byte[12 + data.length];
    answer[0] = FC_EIT;
    answer[1] = MEI_EIT;
    answer[4] = 1;
    answer[5] = (byte) (index >> 8);
    answer[6] = (byte) index;
    answer[7] = (byte) subIndex;
    answer[8] = (byte) (start >> 8);
    answer[9] = (byte) start;
    answer[10] = (byte) (data.length >> 8);
    answer[11] = (byte) data.length;
    System.arraycopy(data, 0, answer, 12, data.length);
    return answer;
  }

  /** [0xAB][EXTENDED_EXCEPTION][n hi][n lo][MEI][data], n counting MEI and data. */
  private static byte[] extendedException(byte[] data) {
    byte[] answer = new byte[5 + data.length];
    answer[0] = (byte) (FC_EIT | 0x80);
    answer[1] = (byte) EXTENDED_EXCEPTION;
    answer[2] = (byte) ((data.length + 1) >> 8);
    answer[3] = (byte) (data.length + 1);
    answer[4] = MEI_EIT;
    System.arraycopy(data, 0, answer, 5, data.length);
    return answer;
  }

  private byte[] readFullArray(byte[] pdu) {
    int sub = pdu[1] & 0xFF;
    if (sub == SUB_READ_ALL_START) {
      pendingArrayChunks.clear();
      int index = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
      try {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> entry : od.readObject(index).entrySet()) {
          byte[] value = entry.getValue();
          if (chunk.size() + 4 + value.length > CHUNK) {
            pendingArrayChunks.add(chunk.toByteArray());
            chunk.reset();
          }
          chunk.write(new byte[] {(byte) (index >> 8), (byte) index, (byte) (int) entry.getKey(), (byte) value.length}, 0, 4);
          chunk.write(value, 0, value.length);
        }
        pendingArrayChunks.add(chunk.toByteArray());
      } catch (ObjectDictionary.OdException e) {
        return new byte[] {(byte) (FC_READ_FULL_ARRAY | 0x80), ILLEGAL_DATA_ADDRESS};
      }
    }
    if (pendingArrayChunks.isEmpty()) {
      return new byte[] {(byte) (FC_READ_FULL_ARRAY | 0x80), ILLEGAL_DATA_ADDRESS};
    }
    byte[] data = pendingArrayChunks.remove(0);
    byte[] answer = new byte[3 + data.length];
    answer[0] = FC_READ_FULL_ARRAY;
    answer[1] = (byte) sub;
    answer[2] = (byte) data.length;
    System.arraycopy(data, 0, answer, 3, data.length);
    return answer;
  }

  /** Modbus CRC-16 (0xA001), low byte first in the returned int's low byte. */
  static int crc(byte[] data, int from, int to) {
    int crc = 0xFFFF;
    for (int i = from; i < to; i++) {
      crc ^= data[i] & 0xFF;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
      }
    }
    return crc;
  }

  /** The length of the RTU request at the start of buf, -1 while unknown, 0 when it cannot be one. */
  static int rtuRequestLength(byte[] buf, int available) {
    if (available < 2) {
      return -1;
    }
    int functionCode = buf[1] & 0xFF;
    if (functionCode == FC_READ_FULL_ARRAY) {
      return 8;
    }
    if (functionCode != FC_EIT) {
      return 0;
    }
    if (available < 4) {
      return -1;
    }
    int o = optionalBytes(buf[3] & 0xFF);
    if (available < 13 + o) {
      return -1;
    }
    return 13 + o + (((buf[11 + o] & 0xFF) << 8) | (buf[12 + o] & 0xFF)) + 2;
  }

  /** Wraps an answer PDU in an RTU frame: address, PDU, CRC. */
  static byte[] rtuFrame(int address, byte[] pdu) {
    byte[] frame = new byte[pdu.length + 3];
    frame[0] = (byte) address;
    System.arraycopy(pdu, 0, frame, 1, pdu.length);
    int crc = crc(frame, 0, pdu.length + 1);
    frame[pdu.length + 1] = (byte) crc;
    frame[pdu.length + 2] = (byte) (crc >> 8);
    return frame;
  }
}
