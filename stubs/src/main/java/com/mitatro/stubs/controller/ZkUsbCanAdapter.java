package com.mitatro.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for a ZK-USB-CAN-1 adapter with the stand-in controller behind it as CANopen node
 * nodeId: answers the adapter's ASCII lines (info, init, set, r, w, wl/wlseg, rl).
 * Values travel base64 encoded, low byte first; errors are "ERROR 0x<abort code>".
 */
public class ZkUsbCanAdapter {
  private static final int SEGMENT = 192;
  private static final int ERROR_NO_NODE = 0x05040000;

  private final ObjectDictionary od;
  private final int nodeId;
  private final ByteArrayOutputStream domainWrite = new ByteArrayOutputStream();
  private int writeIndex;
  private int writeSubIndex;
  private byte[] domainRead;
  private int readSegment;

  public ZkUsbCanAdapter(ObjectDictionary od, int nodeId) {
    this.od = od;
    this.nodeId = nodeId;
  }

  /** The reply line (without CR LF) to one request line. */
  public synchronized String handle(String line) {
    String[] t = line.trim().split(" ");
    if (line.startsWith("info name")) {
      return "name: ZK-USB-CAN-1";
    }
    if (t[0].equals("init") || t[0].equals("set")) {
      return "OK";
    }
    if (t.length < 2 || !t[0].matches("\\d+")) {
      return "ERROR 101";
    }
    if (Integer.parseInt(t[0]) != nodeId) {
      return String.format("ERROR 0x%08X", ERROR_NO_NODE);
    }
    try {
      switch (t[1]) {
        case "r": {
          byte[] value = od.read(Integer.decode(t[2]), Integer.decode(t[3]));
          return "vs".equals(t[4]) ? "\"" + new String(value, StandardCharsets.ISO_8859_1) + "\""
              : Base64.getEncoder().encodeToString(value);
        }
        case "w":
          od.write(Integer.decode(t[2]), Integer.decode(t[3]), Base64.getDecoder().decode(t[5]));
          return "OK";
        case "wl":
          writeIndex = Integer.decode(t[2]);
          writeSubIndex = Integer.decode(t[3]);
          od.read(writeIndex, writeSubIndex);
          domainWrite.reset();
          return writeSegment(Integer.decode(t[4]), t[7]);
        case "wlseg":
          return writeSegment(Integer.decode(t[2]), t[3]);
        case "rl":
          return readSegment(Integer.decode(t[2]), Integer.decode(t[3]));
        default:
          return "ERROR 101";
      }
    } catch (ObjectDictionary.OdException e) {
      domainRead = null;
      return String.format("ERROR 0x%08X", e.getAbortCode());
    }
  }

  private String writeSegment(int specifier, String base64) throws ObjectDictionary.OdException {
    byte[] text = base64.getBytes(StandardCharsets.US_ASCII);
    domainWrite.write(text, 0, text.length);
    if ((specifier & 0x8000) == 0) {
      return "NEXT";
    }
    od.write(writeIndex, writeSubIndex, Base64.getDecoder().decode(domainWrite.toByteArray()));
    domainWrite.reset();
    return "OK";
  }

  private String readSegment(int index, int subIndex) throws ObjectDictionary.OdException {
    boolean first = domainRead == null;
    if (first) {
      domainRead = Base64.getEncoder().encode(od.read(index, subIndex));
      readSegment = 0;
    }
    int from = readSegment * SEGMENT;
    int to = Math.min(domainRead.length, from + SEGMENT);
    readSegment++;
    boolean last = to >= domainRead.length;
    int specifier = readSegment | (last ? 0x8000 : 0) | (first ? 0x1000 : 0);
    String data = new String(Arrays.copyOfRange(domainRead, from, to), StandardCharsets.US_ASCII);
    String reply = first
        ? String.format("rlseg 0x%04X d %d %s", specifier, Base64.getDecoder().decode(domainRead).length, data)
        : String.format("rlseg 0x%04X %s", specifier, data);
    if (last) {
      domainRead = null;
    }
    return reply;
  }
}
