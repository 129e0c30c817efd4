package peak.can.basic;

import com.mitatro.stubs.can.VirtualCanBus;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for PCAN-Basic in Java with no DLL: the channel PCAN_USBBUS1 is a port on the in-JVM
 * {@link VirtualCanBus}.
 */
public class PCANBasic {
  private static final Map<TPCANHandle, VirtualCanBus.Port> CHANNELS = new EnumMap<>(TPCANHandle.class);

  public boolean initializeAPI() {
    return true;
  }

  /**
   * The bit rate, type, I/O port and interrupt are ignored; every initialized channel joins the
   * same virtual bus.
   */
  public TPCANStatus Initialize(TPCANHandle channel, TPCANBaudrate baudrate, TPCANType type, int ioPort,
      short interrupt) {
    synchronized (CHANNELS) {
      if (!TPCANHandle.isPCANUSBHardware(channel)) {
        return TPCANStatus.PCAN_ERROR_ILLHW;
      }
      if (CHANNELS.containsKey(channel)) {
        return TPCANStatus.PCAN_ERROR_INITIALIZE;
      }
      CHANNELS.put(channel, VirtualCanBus.openForAdapter());
      return TPCANStatus.PCAN_ERROR_OK;
    }
  }

  public TPCANStatus Uninitialize(TPCANHandle channel) {
    synchronized (CHANNELS) {
      VirtualCanBus.Port port = CHANNELS.remove(channel);
      if (port == null) {
        return TPCANStatus.PCAN_ERROR_INITIALIZE;
      }
      port.close();
      return TPCANStatus.PCAN_ERROR_OK;
    }
  }

  /**
   * Only reports whether the channel is initialized and leaves its queued frames in place, whereas
   * PCAN-Basic Reset clears the receive and transmit queues.
   */
  public TPCANStatus Reset(TPCANHandle channel) {
    return GetStatus(channel);
  }

  public TPCANStatus GetStatus(TPCANHandle channel) {
    synchronized (CHANNELS) {
      return CHANNELS.containsKey(channel) ? TPCANStatus.PCAN_ERROR_OK : TPCANStatus.PCAN_ERROR_INITIALIZE;
    }
  }

  /** Takes the next frame; waits a few milliseconds for one so that polling readers do not spin. */
  public TPCANStatus Read(TPCANHandle channel, TPCANMsg message, TPCANTimestamp timestamp) {
    VirtualCanBus.Port port;
    synchronized (CHANNELS) {
      port = CHANNELS.get(channel);
    }
    if (port == null) {
      return TPCANStatus.PCAN_ERROR_INITIALIZE;
    }
    VirtualCanBus.Frame frame;
    try {
      frame = port.receive(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      frame = null;
    }
    if (frame == null) {
      return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
    }
    byte type = frame.rtr ? TPCANMessageType.PCAN_MESSAGE_RTR.getValue()
        : TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
    message.setFrame(frame.id, type, (byte) frame.data.length, frame.data);
    timestamp.setMillis(frame.timestamp);
    return TPCANStatus.PCAN_ERROR_OK;
  }

  public TPCANStatus Write(TPCANHandle channel, TPCANMsg message) {
    VirtualCanBus.Port port;
    synchronized (CHANNELS) {
      port = CHANNELS.get(channel);
    }
    if (port == null) {
      return TPCANStatus.PCAN_ERROR_INITIALIZE;
    }
    port.send(new VirtualCanBus.Frame(message.getID(), message.getData(),
        message.getType() == TPCANMessageType.PCAN_MESSAGE_RTR.getValue()), false);
    return TPCANStatus.PCAN_ERROR_OK;
  }

  /**
   * Appends the status name and ignores the language, instead of the driver's error text.
   */
  public TPCANStatus GetErrorText(TPCANStatus error, short language, StringBuffer buffer) {
    buffer.append(error.name());
    return TPCANStatus.PCAN_ERROR_OK;
  }
}
