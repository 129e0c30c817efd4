/*
 * Models a bus on one pcap4j network interface, with hardware open and close plus number, string,
 * VMM and firmware transfers. Each of these methods throws NotImplementedException. The object
 * keeps no state beyond its lock, and all methods but closeHardware take that lock before
 * throwing.
 */
package com.mitatro.jct.profinet;

import com.mitatro.iolink.lib.Result;
import com.mitatro.jct.exceptions.JctResourceException;

import org.apache.commons.lang3.NotImplementedException;
import org.pcap4j.core.PcapNetworkInterface;

public class ProfinetBus {

  private static final String NOT_IMPLEMENTED_YET = "Not implemented yet";
  /**
   * A private monitor, so outside code cannot hold the bus lock.
   */
  private final Object lock = new Object();

  public ProfinetBus(PcapNetworkInterface networkInterface) throws JctResourceException {
  }

  public void openHardware() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }

  public void closeHardware() {
    // Unlike the other methods, this one throws without taking the lock.
    throw new NotImplementedException(NOT_IMPLEMENTED_YET);
  }

  public long readNumber() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }

  public String readString() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }


  /**
   * Declared to return the iolink Result type, unlike the void writers below.
   */
  public Result writeNumber() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }


  public void writeVMM() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }

  public void writeFirmware() {
    synchronized (lock) {
        throw new NotImplementedException(NOT_IMPLEMENTED_YET);
    }
  }
}
