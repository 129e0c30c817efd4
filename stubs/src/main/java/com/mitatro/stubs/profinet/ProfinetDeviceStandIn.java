/*
 * Answers every DCP Identify sent to the multicast address or to its own MAC without looking at
 * the filter blocks in the request, whereas a real Profinet device answers an Identify by name of
 * station only when the name matches its own.
 */
package com.mitatro.stubs.profinet;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

/**
 * Stand-in for a Profinet device, which cannot be had here: answers DCP (EtherType 0x8892) on a
 * network interface. Identify requests (to the DCP multicast address or to it) are answered with
 * name of station, device vendor and IP parameter; Set requests change IP parameter and name, blink
 * (signal) or reset to factory, and are answered with a control response per block. ARP requests
 * for its IP address are answered. Events are printed one per line (SET, BLINK, RESET).
 *
 * <pre>
 *   java ... com.mitatro.stubs.profinet.ProfinetDeviceStandIn INTERFACE NAME IP MASK GATEWAY TYPE
 * </pre>
 */
public class ProfinetDeviceStandIn {
  private static final int ETHERTYPE_DCP = 0x8892;
  private static final int ETHERTYPE_ARP = 0x0806;
  private static final byte[] DCP_MULTICAST = {0x01, 0x0e, (byte) 0xcf, 0, 0, 0};

  private final byte[] mac;
  private final String factoryName;
  private final byte[] factoryIp;
  private String name;
  private byte[] ipParameter;
  private final String type;

  public ProfinetDeviceStandIn(byte[] mac, String name, byte[] ipParameter, String type) {
    this.mac = mac.clone();
    this.factoryName = name;
    this.factoryIp = ipParameter.clone();
    this.name = name;
    this.ipParameter = ipParameter.clone();
    this.type = type;
  }

  /** The answer to one Ethernet frame, or null. */
  public synchronized byte[] handle(byte[] frame) {
    if (frame.length < 14 || Arrays.equals(Arrays.copyOfRange(frame, 6, 12), mac)) {
      return null;
    }
    byte[] destination = Arrays.copyOf(frame, 6);
    byte[] source = Arrays.copyOfRange(frame, 6, 12);
    ByteBuffer in = ByteBuffer.wrap(frame);
    int etherType = in.getShort(12) & 0xFFFF;
    boolean toMe = Arrays.equals(destination, mac);
    if (etherType == ETHERTYPE_ARP && frame.length >= 42 && in.getShort(20) == 1
        && Arrays.equals(Arrays.copyOfRange(frame, 38, 42), Arrays.copyOf(ipParameter, 4))) {
      ByteBuffer reply = header(source, ETHERTYPE_ARP, 28);
      reply.putShort((short) 1).putShort((short) 0x0800).put((byte) 6).put((byte) 4).putShort((short) 2);
      reply.put(mac).put(ipParameter, 0, 4).put(source).put(frame, 28, 4);
      return reply.array();
    }
    if (etherType != ETHERTYPE_DCP || frame.length < 26) {
      return null;
    }
    int frameId = in.getShort(14) & 0xFFFF;
    int service = in.getShort(16) & 0xFFFF;
    int xid = in.getInt(18);
    if (frameId == 0xFEFE && service == 0x0500 && (toMe || Arrays.equals(destination, DCP_MULTICAST))) {
      ByteArrayOutputStream blocks = new ByteArrayOutputStream();
      block(blocks, 0x0202, 0, name.getBytes(StandardCharsets.UTF_8));
      block(blocks, 0x0201, 0, type.getBytes(StandardCharsets.UTF_8));
      block(blocks, 0x0102, 1, ipParameter);
      return dcp(source, 0xFEFF, 0x0501, xid, blocks.toByteArray());
    }
    if (frameId == 0xFEFD && service == 0x0400 && toMe) {
      int length = in.getShort(24) & 0xFFFF;
      ByteArrayOutputStream responses = new ByteArrayOutputStream();
      int position = 26;
      while (position + 6 <= Math.min(frame.length, 26 + length)) {
        int option = in.getShort(position) & 0xFFFF;
        int blockLength = in.getShort(position + 2) & 0xFFFF;
        // The two bytes between the block length and the data, the block qualifier, are skipped,
        // so temporary and permanent Set requests act alike here.
        byte[] data = Arrays.copyOfRange(frame, position + 6, Math.min(frame.length, position + 4 + blockLength));
        set(option, data);
        // Each block is answered with error code 0, even an option that set() ignores, whereas a
        // real device reports an unsupported option as an error.
        responses.write(new byte[] {0x05, 0x04, 0, 3, (byte) (option >> 8), (byte) option, 0, 0}, 0, 8);
        position += 4 + blockLength + (blockLength % 2);
      }
      return dcp(source, 0xFEFD, 0x0401, xid, responses.toByteArray());
    }
    return null;
  }

  private void set(int option, byte[] data) {
    switch (option) {
      case 0x0102:
        ipParameter = Arrays.copyOf(data, 12);
        System.out.println("SET ip");
        break;
      case 0x0202:
        name = new String(data, StandardCharsets.UTF_8);
        System.out.println("SET name " + name);
        break;
      case 0x0503:
        // Blink only prints a line; nothing on the device signals.
        System.out.println("BLINK");
        break;
      case 0x0505:
      case 0x0506:
        name = factoryName;
        ipParameter = factoryIp.clone();
        System.out.println("RESET");
        break;
      default:
        break;
    }
    System.out.flush();
  }

  private static void block(ByteArrayOutputStream blocks, int option, int info, byte[] data) {
    int length = data.length + 2;
    blocks.write(new byte[] {(byte) (option >> 8), (byte) option, (byte) (length >> 8), (byte) length,
        (byte) (info >> 8), (byte) info}, 0, 6);
    blocks.write(data, 0, data.length);
    if (length % 2 != 0) {
      blocks.write(0);
    }
  }

  private ByteBuffer header(byte[] destination, int etherType, int payload) {
    ByteBuffer out = ByteBuffer.allocate(Math.max(60, 14 + payload));
    return out.put(destination).put(mac).putShort((short) etherType);
  }

  private byte[] dcp(byte[] destination, int frameId, int service, int xid, byte[] blocks) {
    ByteBuffer out = header(destination, ETHERTYPE_DCP, 12 + blocks.length);
    out.putShort((short) frameId).putShort((short) service).putInt(xid).putShort((short) 0)
        .putShort((short) blocks.length).put(blocks);
    return out.array();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 6) {
      System.err.println("usage: ProfinetDeviceStandIn INTERFACE NAME IP MASK GATEWAY TYPE");
      System.exit(2);
    }
    PcapNetworkInterface nif = Pcaps.getDevByName(args[0]);
    byte[] ipParameter = ByteBuffer.allocate(12).put(InetAddress.getByName(args[2]).getAddress())
        .put(InetAddress.getByName(args[3]).getAddress()).put(InetAddress.getByName(args[4]).getAddress()).array();
    ProfinetDeviceStandIn device = new ProfinetDeviceStandIn(nif.getLinkLayerAddresses().get(0).getAddress(), args[1],
        ipParameter, args[5]);
    PcapHandle handle = nif.openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 20);
    System.out.println("READY");
    System.out.flush();
    while (true) {
      byte[] frame = handle.getNextRawPacket();
      byte[] answer = frame == null ? null : device.handle(frame);
      if (answer != null) {
        handle.sendPacket(answer);
      }
    }
  }
}
