/*
 * Groups the five line and transport settings of a serial connection into an immutable value whose
 * equality decides whether two requests match; equals and hashCode use the same five fields, so
 * equal objects always hash alike.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.modbus.TransportType;

import java.util.Objects;

/**
 * Line settings of a serial port and the transport spoken over it. Equal settings can share an
 * open port.
 */
public class SerialPortParameters {
    private final BaudRate baudRate;
    private final DataBits dataBits;
    private final StopBits stopBits;
    private final ParityBit parityBit;
    /**
     * The transport is part of the identity, so identical line settings with a different transport
     * are not equal.
     */
    private final TransportType transportType;

    public SerialPortParameters(BaudRate baudRate, DataBits dataBits, StopBits stopBits, ParityBit parityBit,
            TransportType transportType) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parityBit = parityBit;
        this.transportType = transportType;
    }

    public BaudRate getBaudRate() {
        return baudRate;
    }

    public DataBits getDataBits() {
        return dataBits;
    }

    public StopBits getStopBits() {
        return stopBits;
    }

    public ParityBit getParityBit() {
        return parityBit;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and combines them in a fixed order.
        return Objects.hash(baudRate, dataBits, stopBits, parityBit, transportType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SerialPortParameters)) {
            return false;
        }
        SerialPortParameters other = (SerialPortParameters) obj;
        // Fields are compared by reference with ==, not by equals; two null fields count as equal.
        return baudRate == other.baudRate && dataBits == other.dataBits && stopBits == other.stopBits
                && parityBit == other.parityBit && transportType == other.transportType;
    }

    @Override
    public String toString() {
        return "SerialPortParameters [baudRate=" + baudRate + ", dataBits=" + dataBits + ", stopBits=" + stopBits
                + ", parityBit=" + parityBit + ", transportType=" + transportType + "]";
    }
}
