/*
 * Names an IO-Link master by its COM port string so descriptors can serve as map keys; equality
 * and hash both use that string alone.
 */
package com.mitatro.jct.iolink;

import java.util.Objects;

/**
 * Identifies an IO-Link master by the COM port it is connected to.
 */
public class IoLinkAdapterDescriptor {

    private final String comPort;

    public IoLinkAdapterDescriptor(String comPort) {
        this.comPort = comPort;
    }

    public String getComPort() {
        return comPort;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(comPort);
    }

    @Override
    public boolean equals(Object obj) {
        // The comparison is case-sensitive and allows null, so "COM3" and "com3" differ.
        return obj instanceof IoLinkAdapterDescriptor && Objects.equals(comPort, ((IoLinkAdapterDescriptor) obj).comPort);
    }

    @Override
    public String toString() {
        return "IoLinkAdapterDescriptor [comPort=" + comPort + "]";
    }
}
