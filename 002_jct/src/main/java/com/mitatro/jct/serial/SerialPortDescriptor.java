package com.mitatro.jct.serial;

import java.util.Objects;

/**
 * Identifies a serial port by its name, e.g. "COM3" or "/dev/ttyUSB0". Equal names are the same
 * port.
 */
public class SerialPortDescriptor {
    private final String portName;

    public SerialPortDescriptor(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(portName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SerialPortDescriptor && Objects.equals(portName, ((SerialPortDescriptor) obj).portName);
    }

    @Override
    public String toString() {
        return "SerialPortDescriptor [portName=" + portName + "]";
    }
}
