package com.mitatro.stubs.controller;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A serial line of the stand-in controller: the device side of a pseudo-terminal pair (socat).
 * Cuts requests out of the byte stream by the line's framing and writes the answers back.
 * RTU: address, PDU, CRC. VCP: 'N' 'T', big-endian length, RTU frame. COM2SPI: info byte,
 * answer length, big-endian payload length, payload (info byte 1 carries a Modbus RTU frame).
 * While the bootloader runs, VCP payloads (the maintenance bus) and COM2SPI frames with another
 * info byte are bootloader frames.
 * ZKUSB: ASCII lines ending CR LF, answered by a {@link ZkUsbCanAdapter}. NT: 'N' 'T', big-endian
 * length, payload, answered by the raw handler.
 */
public class SerialFrontEnd implements AutoCloseable {

  /** The framings this stand-in speaks. */
  public enum Mode {
    RTU, VCP, COM2SPI, ZKUSB, NT
  }

  private final String path;
  private final Mode mode;
  private final int address;
  private final ModbusDevice modbus;
  private final Function<byte[], byte[]> rawHandler;
  private ZkUsbCanAdapter zkUsb;
  private final InputStream in;
  private final OutputStream out;
  private final Thread thread;
  private volatile boolean running = true;

  /**
   * @param rawHandler answers NT frames and COM2SPI frames with an info byte other than 1
   *     (payload in, payload out; null for no answer)
   */
  public SerialFrontEnd(String path, Mode mode, int address, ModbusDevice modbus,
      Function<byte[], byte[]> rawHandler) throws IOException {
    this.path = path;
    this.mode = mode;
    this.address = address;
    this.modbus = modbus;
    this.rawHandler = rawHandler;
    this.in = new FileInputStream(path);
    this.out = new FileOutputStream(path);
    this.thread = new Thread(this::run, "serial-" + mode + "-" + path);
    thread.setDaemon(true);
    thread.start();
  }

  private void run() {
    byte[] buf = new byte[8192];
    int length = 0;
    byte[] chunk = new byte[4096];
    try {
      while (running) {
        int read = in.read(chunk);
        if (read < 0) {
          return;
        }
        if (length + read > buf.length) {
          length = 0;
        }
        System.arraycopy(chunk, 0, buf, length, read);
        length += read;
        int used;
        while (length > 0 && (used = handleFrame(buf, length)) != 0) {
          int consumed = Math.abs(used);
          System.arraycopy(buf, consumed, buf, 0, length - consumed);
          length -= consumed;
        }
      }
    } catch (IOException e) {
      if (running) {
        System.err.println("Serial line " + path + " ended: " + e.getMessage());
      }
    }
  }

  /** Answers the frame at the start of buf; returns the bytes used, 0 when more are needed. */
  private int handleFrame(byte[] buf, int length) throws IOException {
    switch (mode) {
      case ZKUSB: {
        int end = 0;
        while (end + 1 < length && !(buf[end] == '\r' && buf[end + 1] == '\n')) {
          end++;
        }
        if (end + 1 >= length) {
          return 0;
        }
        String reply = zkUsb.handle(new String(buf, 0, end, java.nio.charset.StandardCharsets.US_ASCII));
        send((reply + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return end + 2;
      }
      case NT:
      case VCP: {
        if (length < 4) {
          return 0;
        }
        if (buf[0] != 'N' || buf[1] != 'T') {
          return 1;
        }
        int total = 4 + (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF));
        if (length < total) {
          return 0;
        }
        byte[] payload = Arrays.copyOfRange(buf, 4, total);
        byte[] answer = mode == Mode.NT ? rawHandler.apply(payload)
            : modbus.bootloader().isActive() ? modbus.bootloader().handle(payload) : rtu(payload);
        if (answer != null) {
          byte[] frame = new byte[answer.length + 4];
          frame[0] = 'N';
          frame[1] = 'T';
          frame[2] = (byte) (answer.length >> 8);
          frame[3] = (byte) answer.length;
          System.arraycopy(answer, 0, frame, 4, answer.length);
          send(frame);
        }
        return total;
      }
      case COM2SPI: {
        if (length < 4) {
          return 0;
        }
        int total = 4 + (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF));
        if (length < total) {
          return 0;
        }
        byte[] payload = Arrays.copyOfRange(buf, 4, total);
        byte[] answer = buf[0] == 1 ? rtu(payload)
            : modbus.bootloader().isActive() ? modbus.bootloader().handle(payload) : rawHandler.apply(payload);
        if (answer == null || answer.length == 0) {
          answer = new byte[] {0};
        }
        byte[] frame = new byte[answer.length + 4];
        frame[0] = buf[0];
        frame[2] = (byte) (answer.length >> 8);
        frame[3] = (byte) answer.length;
        System.arraycopy(answer, 0, frame, 4, answer.length);
        send(frame);
        return total;
      }
      default: {
        int total = ModbusDevice.rtuRequestLength(buf, length);
        if (total == 0) {
          return 1;
        }
        if (total < 0 || length < total) {
          return 0;
        }
        byte[] answer = rtu(Arrays.copyOf(buf, total));
        if (answer != null) {
          send(answer);
        }
        return total;
      }
    }
  }

  /** A ZK-USB-CAN-1 adapter stand-in on this line. */
  public static SerialFrontEnd zkUsbCan(String path, ZkUsbCanAdapter adapter) throws IOException {
    SerialFrontEnd frontEnd = new SerialFrontEnd(path, Mode.ZKUSB, 0, null, null);
    frontEnd.zkUsb = adapter;
    return frontEnd;
  }

  /** Answers one RTU frame addressed to this device; null for other addresses or a bad CRC. */
  private byte[] rtu(byte[] frame) {
    int n = frame.length;
    if (n < 4 || (frame[0] & 0xFF) != address) {
      return null;
    }
    int crc = ModbusDevice.crc(frame, 0, n - 2);
    if ((byte) crc != frame[n - 2] || (byte) (crc >> 8) != frame[n - 1]) {
      return null;
    }
    return ModbusDevice.rtuFrame(address, modbus.handle(Arrays.copyOfRange(frame, 1, n - 2)));
  }

  private synchronized void send(byte[] frame) throws IOException {
    out.write(frame);
    out.flush();
  }

  @Override
  public void close() throws IOException {
    running = false;
    in.close();
    out.close();
  }
}
