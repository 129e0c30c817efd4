package com.mitatro.stubs.ethercat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the EtherCAT segment behind the network card: the slaves plugged into it, in
 * bus order (slave id 1 is the first). The master plugs in the configured stand-in controllers
 * (EtherCatControllerSlave) when it scans an empty segment.
 */
public final class EtherCatNetwork {
  private static final List<EtherCatSlave> SLAVES = new CopyOnWriteArrayList<>();

  private EtherCatNetwork() {
  }

  public static void attach(EtherCatSlave slave) {
    SLAVES.add(slave);
  }

  public static List<EtherCatSlave> slaves() {
    return SLAVES;
  }
}
