/*
 * Lists the supported transports; only IO-Link over serial is defined.
 */
package com.mitatro.jct.iolink;

public enum TransportType {
    
    IO_LINK_SERIAL
    
}
