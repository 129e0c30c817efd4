package de.ixxat.vci3.bal.can;

import com.mitatro.stubs.can.VirtualCanBus;
import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for one IXXAT CAN line: control, socket and scheduler of a bus access layer, all on
 * the in-JVM {@link VirtualCanBus}. Frames are only moved while the line is started.
 */
public class CanLine {
  private static final int NO_MESSAGE = 0xE0010012;

  private final CanCapabilities capabilities = new CanCapabilities();
  private final Map<Integer, CanCyclicTxMessage> cyclic = new ConcurrentHashMap<>();
  private final Map<Integer, ScheduledFuture<?>> running = new ConcurrentHashMap<>();
  private ScheduledExecutorService timer;
  private VirtualCanBus.Port port;
  private volatile boolean started;

  public IBalResource socket(int socketType) throws VciException {
    switch (socketType) {
      case 0:
        return new Control();
      case 1:
        return new Scheduler();
      case 2:
        return new Socket();
      default:
        throw new VciException(0xE0010003, "Unknown socket type " + socketType);
    }
  }

  public synchronized void close() {
    started = false;
    if (timer != null) {
      timer.shutdownNow();
      timer = null;
    }
    if (port != null) {
      port.close();
      port = null;
    }
  }

  private synchronized VirtualCanBus.Port port() {
    if (port == null) {
      port = VirtualCanBus.openForAdapter();
    }
    return port;
  }

  private void send(CanMessage message) throws VciException {
    if (!started) {
      throw new VciException(0xE001000B, "Line not started");
    }
    int length = Math.min(message.m_bDataLength, message.m_abData.length);
    port().send(new VirtualCanBus.Frame(message.m_dwIdentifier, Arrays.copyOf(message.m_abData, length),
        message.m_fRemoteTransmissionRequest), message.m_fSelfReception);
  }

  private class Control implements ICanControl {
    /**
     * Operating mode and bit rate are ignored, so lines opened at any rate share the one virtual
     * bus.
     */
    @Override
    public void InitLine(int operatingMode, CanBitrate bitrate) {
      port();
    }

    /**
     * The acceptance filter is ignored here, so every frame on the bus is received, unlike the
     * driver, which passes only matching identifiers.
     */
    @Override
    public void SetAccFilter(int select, int code, int mask) {
    }

    @Override
    public void StartLine() {
      started = true;
    }

    @Override
    public void StopLine() {
      started = false;
    }

    @Override
    public void ResetLine() {
      started = false;
    }

    /**
     * Bus load is 0 every time, whereas the driver reports the measured load.
     */
    @Override
    public CanLineStatus GetLineStatus() {
      return new CanLineStatus();
    }

    @Override
    public void Dispose() {
    }
  }

  private class Socket implements ICanSocket {
    @Override
    public ICanChannel CreateChannel(boolean exclusive) {
      return new Channel();
    }

    @Override
    public CanCapabilities GetCapabilities() {
      return capabilities;
    }

    @Override
    public void Dispose() {
    }
  }

  private class Channel implements ICanChannel, ICanMessageReader, ICanMessageWriter {
    private VirtualCanBus.Frame next;

    @Override
    public void Initialize(short receiveFifoSize, short transmitFifoSize) {
    }

    @Override
    public void Activate() {
      port();
    }

    @Override
    public ICanMessageReader GetMessageReader() {
      return this;
    }

    @Override
    public ICanMessageWriter GetMessageWriter() {
      return this;
    }

    @Override
    public synchronized CanMessage ReadMessage() throws VciException {
      VirtualCanBus.Frame frame = next;
      next = null;
      if (frame == null) {
        try {
          frame = port().receive(0);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      if (frame == null) {
        throw new VciException(NO_MESSAGE, "No message available");
      }
      CanMessage message = new CanMessage();
      message.m_dwIdentifier = frame.id;
      message.m_abData = frame.data;
      message.m_bDataLength = (byte) frame.data.length;
      message.m_fRemoteTransmissionRequest = frame.rtr;
      message.m_dwTimestamp = (int) frame.timestamp;
      return message;
    }

    @Override
    public synchronized void WaitFor(int timeoutMs) throws InterruptedException {
      if (next == null) {
        next = port().receive(timeoutMs);
      }
    }

    @Override
    public void WriteMessage(CanMessage message) throws VciException {
      send(message);
    }

    @Override
    public void Dispose() {
    }
  }

  private class Scheduler implements ICanScheduler {
    @Override
    public void AddMessage(CanCyclicTxMessage message, int index) {
      cyclic.put(index, message);
    }

    /**
     * The count is ignored and the message repeats until StopMessage, whereas the driver takes it
     * as a repeat count; m_bIncrMode is never applied.
     */
    @Override
    public synchronized void StartMessage(int index, int count) throws VciException {
      CanCyclicTxMessage message = cyclic.get(index);
      if (message == null) {
        throw new VciException(0xE0010003, "No cyclic message at " + index);
      }
      synchronized (CanLine.this) {
        if (timer == null) {
          timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ixxat-scheduler");
            thread.setDaemon(true);
            return thread;
          });
        }
      }
      double tickSeconds = (double) capabilities.m_dwCmsDivisor / capabilities.m_dwClockFreq;
      // Periods are raised to at least 1 ms: one tick is 8000 / 80 MHz = 0.1 ms, so a cycle time
      // of 5 ticks gives 500 µs and is sent every 1000 µs instead.
      long periodMicros = Math.max(1000L, Math.round(message.m_wCycleTime * tickSeconds * 1_000_000));
      running.put(index, timer.scheduleAtFixedRate(() -> {
        try {
          send(message);
        } catch (VciException e) {
          // the line is stopped: nothing goes out
        }
      }, periodMicros, periodMicros, TimeUnit.MICROSECONDS));
    }

    @Override
    public void StopMessage(int index) {
      ScheduledFuture<?> future = running.remove(index);
      if (future != null) {
        future.cancel(false);
      }
    }

    @Override
    public void RemMessage(int index) {
      StopMessage(index);
      cyclic.remove(index);
    }

    @Override
    public void Suspend() {
    }

    @Override
    public void Resume() {
    }

    @Override
    public void Dispose() {
    }
  }
}
