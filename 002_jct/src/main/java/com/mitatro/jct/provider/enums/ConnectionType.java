package com.mitatro.jct.provider.enums;

/**
 * Enumeration of the different connection types.
 * <p>
 * States to which controller a service or filter applies.
 */
public enum ConnectionType {
  /**
   * Used to connect to the firmware. e.g. to set or get controller properties, profile motion or I/O handling.
   */
  FIRMWARE,

  /**
   * Used to connect to the boot loader. e.g. to transmit firmware
   */
  BOOTLOADER,

  /**
   * Stands for any connection type, independent of whether the controller currently runs the bootloader or the
   * firmware.
   */
  ANY
}
