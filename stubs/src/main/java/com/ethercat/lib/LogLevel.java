package com.ethercat.lib;

/** Stand-in for the EtherCAT master library: log levels. */
public enum LogLevel {
  Error, Warning, Info, Debug
}
