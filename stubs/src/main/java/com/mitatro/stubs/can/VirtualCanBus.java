package com.mitatro.stubs.can;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a physical CAN bus: an in-JVM bus shared by the IXXAT and PEAK library stand-ins
 * and by the stand-in CANopen node. A frame sent by one port is received by every other open
 * port (and by the sender itself when it asks for self reception).
 */
public final class VirtualCanBus {

  private static final List<Port> PORTS = new CopyOnWriteArrayList<>();

  private VirtualCanBus() {
  }

  /** One CAN frame: 11-bit identifier, 0 to 8 data bytes. */
  public static final class Frame {
    public final int id;
    public final byte[] data;
    public final boolean rtr;
    public final long timestamp;

    public Frame(int id, byte[] data, boolean rtr) {
      this.id = id;
      this.data = data == null ? new byte[0] : data.clone();
      this.rtr = rtr;
      this.timestamp = System.currentTimeMillis();
    }
  }

  /** A party on the bus with its own receive queue. */
  public static final class Port {
    private final LinkedBlockingQueue<Frame> inbox = new LinkedBlockingQueue<>();

    /** Reaches every port before another send can begin, as on a real bus. */
    public void send(Frame frame, boolean selfReception) {
      synchronized (PORTS) {
        for (Port port : PORTS) {
          if (port != this || selfReception) {
            port.inbox.add(frame);
          }
        }
      }
    }

    /** The next frame, waiting at most timeoutMs; null when none came. */
    public Frame receive(long timeoutMs) throws InterruptedException {
      return timeoutMs <= 0 ? inbox.poll() : inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
      PORTS.remove(this);
      inbox.clear();
    }
  }

  /** A port for an adapter; the stand-in devices on the bus are attached first. */
  public static Port openForAdapter() {
    com.mitatro.stubs.controller.CanOpenNode.attachConfiguredNodes();
    return open();
  }

  public static Port open() {
    Port port = new Port();
    PORTS.add(port);
    return port;
  }
}
