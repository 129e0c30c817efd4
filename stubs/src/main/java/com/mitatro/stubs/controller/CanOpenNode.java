/*
 * Runs one simulated CANopen node. The constructor opens a bus port, starts a daemon thread that
 * waits for frames in 100 ms slices, schedules heartbeats and sends boot-up. Frames go, under the
 * node's lock, to NMT, SDO or SYNC handling, and SDO transfer state is kept in fields between
 * frames.
 */
package com.mitatro.stubs.controller;

import com.mitatro.stubs.can.VirtualCanBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in controller as a CANopen node on the in-JVM {@link VirtualCanBus}: SDO server
 * (expedited and segmented upload and download, abort codes), NMT with boot-up and heartbeat
 * (period from 1017:00), and on SYNC the TPDOs configured in 1800..1803 / 1A00..1A03.
 * The nodes on the bus are named by the setting jct.stub.can.nodes (system property) or
 * JCT_STUB_CAN_NODES (environment): node ids separated by commas, default 1, "none" for none.
 */
public class CanOpenNode implements AutoCloseable {
  private static final int NMT_PRE_OPERATIONAL = 0x7F;
  private static final int NMT_OPERATIONAL = 0x05;
  private static final int NMT_STOPPED = 0x04;
  private static final int ABORT_TOGGLE = 0x05030000;
  private static final int ABORT_COMMAND = 0x05040001;
  private static final Map<Integer, CanOpenNode> NODES = new ConcurrentHashMap<>();

  private final ObjectDictionary od;
  private final int nodeId;
  private final VirtualCanBus.Port port;
  private final ScheduledExecutorService heartbeat;
  private final Thread thread;
  private volatile int state = NMT_PRE_OPERATIONAL;
  private volatile boolean running = true;
  private int syncCount;
  private byte[] uploadData;
  private int transferIndex;
  private int transferSubIndex;
  private int transferOffset;
  private final ByteArrayOutputStream download = new ByteArrayOutputStream();

  public CanOpenNode(ObjectDictionary od, int nodeId) {
    this.od = od;
    this.nodeId = nodeId;
    this.port = VirtualCanBus.open();
    this.thread = new Thread(this::run, "canopen-node-" + nodeId);
    thread.setDaemon(true);
    thread.start();
    this.heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "canopen-heartbeat-" + nodeId);
      t.setDaemon(true);
      return t;
    });
    long period = 0;
    try {
      period = od.readNumber(0x1017, 0);
    } catch (ObjectDictionary.OdException e) {
      // no heartbeat object, no heartbeat
    }
    if (period > 0) {
      // The period is read only here, so a later write to 1017:00 changes nothing. Under CiA 301 a
      // new heartbeat time takes effect when written.
      heartbeat.scheduleAtFixedRate(() -> send(0x700 + nodeId, (byte) state), period, period, TimeUnit.MILLISECONDS);
    }
    bootUp();
  }

  /** Puts the configured nodes on the bus once; their object dictionaries are the default one. */
  public static synchronized void attachConfiguredNodes() {
    String setting = System.getProperty("jct.stub.can.nodes", System.getenv().getOrDefault("JCT_STUB_CAN_NODES", "1"));
    if (!NODES.isEmpty() || "none".equals(setting.trim())) {
      return;
    }
    for (String id : setting.split(",")) {
      int nodeId = Integer.decode(id.trim());
      try {
        NODES.put(nodeId, new CanOpenNode(ObjectDictionary.loadDefault(), nodeId));
      } catch (IOException e) {
        throw new IllegalStateException("The stand-in object dictionary cannot be read", e);
      }
    }
  }

  /** The node with this id on the bus, or null. */
  public static CanOpenNode onBus(int nodeId) {
    return NODES.get(nodeId);
  }

  public ObjectDictionary getObjectDictionary() {
    return od;
  }

  private void bootUp() {
    state = NMT_PRE_OPERATIONAL;
    send(0x700 + nodeId, (byte) 0);
  }

  private void send(int id, byte... data) {
    port.send(new VirtualCanBus.Frame(id, data, false), false);
  }

  private void run() {
    while (running) {
      try {
        VirtualCanBus.Frame frame = port.receive(100);
        if (frame != null) {
          handle(frame);
        }
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        System.err.println("CANopen node " + nodeId + ": " + e);
      }
    }
  }

  private synchronized void handle(VirtualCanBus.Frame frame) {
    if (frame.id == 0 && frame.data.length >= 2 && ((frame.data[1] & 0xFF) == 0 || (frame.data[1] & 0xFF) == nodeId)) {
      nmt(frame.data[0] & 0xFF);
    } else if (frame.id == 0x600 + nodeId && frame.data.length == 8 && state != NMT_STOPPED) {
      sdo(frame.data);
    } else if (frame.id == 0x080 && state == NMT_OPERATIONAL) {
      sync();
    }
  }

  private void nmt(int command) {
    switch (command) {
      case 0x01:
        state = NMT_OPERATIONAL;
        break;
      case 0x02:
        state = NMT_STOPPED;
        break;
      case 0x80:
        state = NMT_PRE_OPERATIONAL;
        break;
      case 0x81:
      case 0x82:
        // Both resets only re-send boot-up. The object dictionary keeps its values, whereas CiA
        // 301 restores power-on values.
        bootUp();
        break;
      default:
        break;
    }
  }

  private void sdo(byte[] request) {
    int command = request[0] & 0xFF;
    int ccs = command >> 5;
    int index = (request[1] & 0xFF) | ((request[2] & 0xFF) << 8);
    int subIndex = request[3] & 0xFF;
    try {
      switch (ccs) {
        case 1:
          initiateDownload(command, index, subIndex, request);
          break;
        case 0:
          downloadSegment(command, request);
          break;
        case 2:
          initiateUpload(index, subIndex);
          break;
        case 3:
          uploadSegment(command);
          break;
        case 4:
          uploadData = null;
          download.reset();
          break;
        default:
          abort(index, subIndex, ABORT_COMMAND);
      }
    } catch (ObjectDictionary.OdException e) {
      abort(index, subIndex, e.getAbortCode());
    }
  }

  private void initiateDownload(int command, int index, int subIndex, byte[] request) throws ObjectDictionary.OdException {
    if ((command & 0x02) != 0) {
      int length = (command & 0x01) != 0 ? 4 - ((command >> 2) & 0x03) : 4;
      od.write(index, subIndex, Arrays.copyOfRange(request, 4, 4 + length));
    } else {
      od.read(index, subIndex);
      transferIndex = index;
      transferSubIndex = subIndex;
      download.reset();
    }
    answer(0x60, index, subIndex, 0);
  }

  private void downloadSegment(int command, byte[] request) throws ObjectDictionary.OdException {
    int length = 7 - ((command >> 1) & 0x07);
    // The toggle bit is echoed but never checked. A CiA 301 server aborts with 0x05030000 on a
    // mismatch.
    download.write(request, 1, length);
    if ((command & 0x01) != 0) {
      od.write(transferIndex, transferSubIndex, download.toByteArray());
      download.reset();
    }
    send(0x580 + nodeId, (byte) (0x20 | (command & 0x10)), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0);
  }

  private void initiateUpload(int index, int subIndex) throws ObjectDictionary.OdException {
    byte[] value = od.read(index, subIndex);
    int length = od.length(index, subIndex);
    if (length > 0) {
      value = Arrays.copyOf(value, length);
    }
    if (value.length > 0 && value.length <= 4) {
      byte[] data = Arrays.copyOf(value, 4);
      send(0x580 + nodeId, (byte) (0x43 | ((4 - value.length) << 2)), (byte) index, (byte) (index >> 8),
          (byte) subIndex, data[0], data[1], data[2], data[3]);
      return;
    }
    uploadData = value;
    transferIndex = index;
    transferSubIndex = subIndex;
    transferOffset = 0;
    answer(0x41, index, subIndex, value.length);
  }

  private void uploadSegment(int command) {
    if (uploadData == null) {
      abort(transferIndex, transferSubIndex, ABORT_TOGGLE);
      return;
    }
    int length = Math.min(7, uploadData.length - transferOffset);
    boolean last = transferOffset + length >= uploadData.length;
    byte[] frame = new byte[8];
    frame[0] = (byte) ((command & 0x10) | ((7 - length) << 1) | (last ? 1 : 0));
    System.arraycopy(uploadData, transferOffset, frame, 1, length);
    transferOffset += length;
    if (last) {
      uploadData = null;
    }
    send(0x580 + nodeId, frame);
  }

  private void answer(int command, int index, int subIndex, long value) {
    send(0x580 + nodeId, (byte) command, (byte) index, (byte) (index >> 8), (byte) subIndex, (byte) value,
        (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24));
  }

  private void abort(int index, int subIndex, int code) {
    uploadData = null;
    download.reset();
    answer(0x80, index, subIndex, code);
  }

  /** Sends each valid TPDO whose transmission type (1..240) is due at this SYNC. */
  private void sync() {
    syncCount++;
    for (int pdo = 0; pdo < 4; pdo++) {
      try {
        long cobId = od.readNumber(0x1800 + pdo, 1);
        long type = od.readNumber(0x1800 + pdo, 2);
        // Only types 1 to 240 send. CiA 301 also sends synchronous type 0 and event-driven types
        // 254 and 255.
        if ((cobId & 0x80000000L) != 0 || type < 1 || type > 240 || syncCount % type != 0) {
          continue;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long count = od.readNumber(0x1A00 + pdo, 0);
        for (int i = 1; i <= count; i++) {
          long mapping = od.readNumber(0x1A00 + pdo, i);
          byte[] value = od.read((int) (mapping >>> 16), (int) ((mapping >> 8) & 0xFF));
          // Mappings are copied in whole bytes, so under 8 bits adds nothing. CiA 301 packs them
          // bit by bit.
          data.write(value, 0, Math.min(value.length, (int) (mapping & 0xFF) / 8));
        }
        send((int) (cobId & 0x7FF), Arrays.copyOf(data.toByteArray(), Math.min(8, data.size())));
      } catch (ObjectDictionary.OdException e) {
        // a PDO that is not configured is not sent
      }
    }
  }

  @Override
  public void close() {
    running = false;
    heartbeat.shutdownNow();
    thread.interrupt();
    port.close();
    NODES.remove(nodeId, this);
  }
}
