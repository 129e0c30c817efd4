package com.mitatro.stubs.controller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a motor controller, which cannot be had here: a small program that holds an
 * object dictionary in memory (seeded from controller-od.txt or --od FILE) and answers the
 * project's protocols on the front ends chosen by options:
 *
 * <pre>
 *   --rest PORT          REST (HTTP/1.0) on 127.0.0.1:PORT
 *   --modbus-tcp PORT    Modbus TCP on 127.0.0.1:PORT
 *   --rtu PATH           Modbus RTU on a serial device path (e.g. the device side of a socat pty pair)
 *   --vcp PATH           Modbus RTU with the 'N''T' header of the USB VCP
 *   --com2spi PATH       COM2SPI frames (info byte 1 Modbus RTU, 3 NanoJ blocks)
 *   --zkusb PATH         a ZK-USB-CAN-1 adapter with this controller behind it as CANopen node --nodeid
 *   --nodeid N           CANopen node id behind the ZK-USB-CAN-1 adapter (default 1)
 *   --address N          Modbus address for --rtu and --vcp (default 5)
 *   --od FILE            object dictionary data file
 * </pre>
 */
public class StandInController implements AutoCloseable {

  private final ObjectDictionary od;
  private final ModbusDevice modbus;
  private final List<AutoCloseable> frontEnds = new ArrayList<>();
  private RestServer rest;
  private ModbusTcpServer modbusTcp;

  public StandInController(ObjectDictionary od) {
    this.od = od;
    this.modbus = new ModbusDevice(od);
  }

  public ObjectDictionary getObjectDictionary() {
    return od;
  }

  /** Starts the front ends the options name; port 0 takes any free port. */
  public static StandInController start(String... args) throws IOException {
    ObjectDictionary od = null;
    int address = 5;
    int nodeId = 1;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if ("--od".equals(args[i])) {
        try (InputStream in = new FileInputStream(args[i + 1])) {
          od = ObjectDictionary.load(in);
        }
      } else if ("--address".equals(args[i])) {
        address = Integer.decode(args[i + 1]);
      } else if ("--nodeid".equals(args[i])) {
        nodeId = Integer.decode(args[i + 1]);
      }
    }
    StandInController controller = new StandInController(od != null ? od : ObjectDictionary.loadDefault());
    InetAddress loopback = InetAddress.getLoopbackAddress();
    for (int i = 0; i + 1 < args.length; i += 2) {
      String value = args[i + 1];
      switch (args[i]) {
        case "--rest":
          controller.rest = controller.add(new RestServer(loopback, Integer.parseInt(value), controller.od));
          break;
        case "--modbus-tcp":
          controller.modbusTcp = controller.add(new ModbusTcpServer(loopback, Integer.parseInt(value), controller.modbus));
          break;
        case "--rtu":
          controller.add(new SerialFrontEnd(value, SerialFrontEnd.Mode.RTU, address, controller.modbus, p -> null));
          break;
        case "--vcp":
          controller.add(new SerialFrontEnd(value, SerialFrontEnd.Mode.VCP, address, controller.modbus, p -> null));
          break;
        case "--com2spi":
          controller.add(new SerialFrontEnd(value, SerialFrontEnd.Mode.COM2SPI, 1, controller.modbus, controller::nanoJBlock));
          break;
        case "--zkusb":
          controller.add(SerialFrontEnd.zkUsbCan(value, new ZkUsbCanAdapter(controller.od, nodeId)));
          break;
        case "--od":
        case "--address":
        case "--nodeid":
          break;
        default:
          throw new IllegalArgumentException("Unknown option " + args[i]);
      }
    }
    return controller;
  }

  /**
   * A COM2SPI frame with info byte 3: a NanoJ block (indication, block counter, two size bytes,
   * 1024 bytes) that the next block command on the NanoJ domain stores.
   */
  private byte[] nanoJBlock(byte[] payload) {
    try {
      od.write(0x1F50, 2, Arrays.copyOfRange(payload, Math.min(4, payload.length), payload.length));
    } catch (ObjectDictionary.OdException e) {
      // no NanoJ domain in this data file
    }
    return null;
  }

  private <T extends AutoCloseable> T add(T frontEnd) {
    frontEnds.add(frontEnd);
    return frontEnd;
  }

  public int getRestPort() {
    return rest.getPort();
  }

  public int getModbusTcpPort() {
    return modbusTcp.getPort();
  }

  @Override
  public void close() throws Exception {
    for (AutoCloseable frontEnd : frontEnds) {
      frontEnd.close();
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0 || args.length % 2 != 0) {
      System.err.println("usage: StandInController [--rest PORT] [--modbus-tcp PORT] [--rtu PATH] [--vcp PATH]"
          + " [--com2spi PATH] [--zkusb PATH] [--address N] [--nodeid N] [--od FILE]");
      System.exit(2);
    }
    start(args);
    System.out.println("Stand-in controller running; Ctrl-C ends it.");
    Thread.currentThread().join();
  }
}
