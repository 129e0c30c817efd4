package com.mitatro.stubs.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in controller's sampler (version 2). Channel c is set up in 5010+c (1 mapped object
 * as index << 16 | subindex << 8 | bits, 2 number of samples, 5 first buffer, 6 number of
 * buffers), the common part in 5020 (1 period in 1/32 ms, 2 trigger type, 3 trigger object, 4
 * trigger value). Writing the channel mask to 5030:00 starts it, 0 stops it. Each period the
 * active channels' values go into the buffers 5000..500B (254 samples each, sub-index 0 counts
 * them); 5031:00 has two bits per channel: 1 active (once the trigger fired), 2 all its samples
 * taken.
 */
public class FirmwareSampler {
  private static final int BUFFERS = 12;
  private static final int SAMPLES_PER_BUFFER = 254;
  private static final int CHANNELS = 12;

  private final ObjectDictionary od;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "firmware-sampler");
    thread.setDaemon(true);
    return thread;
  });
  private ScheduledFuture<?> run;
  private long mask;
  private int[] taken = new int[CHANNELS];
  private boolean triggered;

  public FirmwareSampler(ObjectDictionary od) {
    this.od = od;
    byte[] zero = new byte[4];
    for (int buffer = 0; buffer < BUFFERS; buffer++) {
      od.putArray(0x5000 + buffer);
      od.put(0x5000 + buffer, 0, "U8", new byte[1]);
      for (int sub = 1; sub <= SAMPLES_PER_BUFFER; sub++) {
        od.put(0x5000 + buffer, sub, "U32", zero);
      }
    }
    for (int channel = 0; channel < CHANNELS; channel++) {
      od.putArray(0x5010 + channel);
      od.put(0x5010 + channel, 0, "U8", new byte[] {6});
      for (int sub = 1; sub <= 6; sub++) {
        od.put(0x5010 + channel, sub, "U32", zero);
      }
    }
    od.putArray(0x5020);
    od.put(0x5020, 0, "U8", new byte[] {10});
    for (int sub = 1; sub <= 10; sub++) {
      od.put(0x5020, sub, "U32", zero);
    }
    od.put(0x5030, 0, "U32", zero);
    od.put(0x5031, 0, "U32", zero);
    od.addWriteListener(address -> {
      if (address[0] == 0x5030 && address[1] == 0) {
        start();
      }
    });
  }

  private synchronized void start() {
    if (run != null) {
      run.cancel(false);
      run = null;
    }
    try {
      mask = od.readNumber(0x5030, 0);
      taken = new int[CHANNELS];
      triggered = false;
      for (int buffer = 0; buffer < BUFFERS; buffer++) {
        od.writeNumber(0x5000 + buffer, 0, 0);
      }
      status();
      if (mask != 0) {
        long periodMicros = Math.max(1000, od.readNumber(0x5020, 1) * 1000 / 32);
        run = timer.scheduleAtFixedRate(this::sample, 0, periodMicros, TimeUnit.MICROSECONDS);
      }
    } catch (ObjectDictionary.OdException e) {
      mask = 0;
    }
  }

  private synchronized void sample() {
    try {
      if (!triggered) {
        triggered = trigger();
        if (!triggered) {
          return;
        }
      }
      for (int channel = 0; channel < CHANNELS; channel++) {
        int total = (int) od.readNumber(0x5010 + channel, 2);
        if ((mask & (1L << channel)) == 0 || taken[channel] >= total) {
          continue;
        }
        long mapping = od.readNumber(0x5010 + channel, 1);
        byte[] value = od.read((int) (mapping >>> 16), (int) ((mapping >> 8) & 0xFF));
        int buffer = (int) od.readNumber(0x5010 + channel, 5) + taken[channel] / SAMPLES_PER_BUFFER;
        int sub = 1 + taken[channel] % SAMPLES_PER_BUFFER;
        od.write(0x5000 + buffer, sub, ObjectDictionary.toBytes(ObjectDictionary.toLong(
            java.util.Arrays.copyOf(value, (int) (mapping & 0xFF) / 8)), 4));
        od.writeNumber(0x5000 + buffer, 0, sub);
        taken[channel]++;
      }
      status();
    } catch (ObjectDictionary.OdException e) {
      run.cancel(false);
    }
  }

  /** Trigger types as the library writes them: 0 never, 1 immediate, 21..26 comparisons. */
  private boolean trigger() throws ObjectDictionary.OdException {
    long type = od.readNumber(0x5020, 2);
    if (type <= 1) {
      return type == 1;
    }
    long mapping = od.readNumber(0x5020, 3);
    int index = (int) (mapping >>> 16);
    int subIndex = (int) ((mapping >> 8) & 0xFF);
    long value = ObjectDictionary.toLong(od.read(index, subIndex));
    long limit = od.readNumber(0x5020, 4);
    int dataType = od.type(index, subIndex);
    if (dataType >= 2 && dataType <= 4) {
      // S8, S16, S32: value and limit compare with the sign of the trigger object
      int shift = 64 - 8 * od.length(index, subIndex);
      value = value << shift >> shift;
      limit = limit << shift >> shift;
    }
    switch ((int) type) {
      case 21:
        return value > limit;
      case 22:
        return value >= limit;
      case 23:
        return value < limit;
      case 24:
        return value <= limit;
      case 25:
        return value == limit;
      case 26:
        return value != limit;
      default:
        return true;
    }
  }

  private void status() throws ObjectDictionary.OdException {
    long status = 0;
    for (int channel = 0; channel < CHANNELS; channel++) {
      if (triggered && (mask & (1L << channel)) != 0) {
        boolean full = taken[channel] >= od.readNumber(0x5010 + channel, 2);
        status |= (full ? 2L : 1L) << (2 * channel);
      }
    }
    od.writeNumber(0x5031, 0, status);
  }
}
