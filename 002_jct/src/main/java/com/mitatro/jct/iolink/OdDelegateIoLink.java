/*
 * Implements the object dictionary delegate over an IoLinkAdapterInterface. readNumber and
 * readFloat look up the entry's data type, read the raw long through the adapter and convert it
 * with DataConverter. readRawNumber and writeRawNumber pass values through unchanged. Domain reads
 * and writes throw UnsupportedOperationException. The power, VMM and firmware methods forward to
 * the adapter after the disposed check.
 */
package com.mitatro.jct.iolink;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;

import java.io.File;

/**
 * Read/Write OD-Parameters using IO-Link
 *
 */
public class OdDelegateIoLink extends OdDelegate {

    /* ============================================================================ */
    /* Attributes                                                                   */
    /* ============================================================================ */

    private IoLinkAdapterInterface ioLinkAdapter;

    /* ============================================================================ */
    /* Construction                                                                 */
    /* ============================================================================ */

    public OdDelegateIoLink(IoLinkAdapterInterface ioLinkAdapter) {

        // The adapter is held for the delegate's lifetime. Every read, write and device operation
        // goes through it.
        this.ioLinkAdapter = ioLinkAdapter;

    }

    @Override
    public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {

        // The trace is recorded before the disposed check, so a call on a disposed delegate is
        // still traced before it throws.
        tracer.readString(odAddress);
        disposedFlag.throwIfSet();
        return ioLinkAdapter.readString(odAddress);
    }

    @Override
    public void writeBytesToDomain(OdAddress odAddress, byte[] block) throws JctProtocolException, JctResourceException {

        // Domain writes are not supported over this transport; any call throws.
        throw new UnsupportedOperationException("Not yet implemented");

    }

    @Override
    public String toString() {

        return "OdDelegateIoLink";

    }

    @Override
    public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {

        disposedFlag.throwIfSet();
        // Returns the adapter's value without any type conversion.
        return ioLinkAdapter.readNumber(odAddress);

    }

    @Override
    public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {

        tracer.writeNumber(odAddress, value);
        disposedFlag.throwIfSet();
        ioLinkAdapter.writeNumber(odAddress, value);

    }

    @Override
    public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {

        tracer.readDomain(odAddress);
        // The read is traced and then rejected.
        throw new UnsupportedOperationException("Not implemented");

    }

    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {

        tracer.readNumber(odAddress);
        disposedFlag.throwIfSet();

        // The type is looked up first, so an address with no known type throws before the bus is
        // touched.
        EntryDataType type = getEntryDataTypeOrThrow(odAddress);
        // The same raw long can give different results depending on the entry type that
        // DataConverter applies.
        return DataConverter.rawLongToLong(type, ioLinkAdapter.readNumber(odAddress));
    }

    @Override
    public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {

        tracer.readFloat(odAddress);

        EntryDataType type = getEntryDataTypeOrThrow(odAddress);
        // Uses the same raw long read as readNumber, converted to float according to the entry
        // type.
        return DataConverter.rawLongToFloat(type, ioLinkAdapter.readNumber(odAddress));
    }

    public void switchOffPower() throws JctResourceException {

        disposedFlag.throwIfSet();
        // Forwards to the adapter's powerOff. Through the proxy this fails once the proxy has been
        // closed.
        ioLinkAdapter.powerOff();

    }

    public void switchOnPower() throws JctResourceException {

        disposedFlag.throwIfSet();
        ioLinkAdapter.powerOn();

    }

    public void writeVMM(File data) throws JctProtocolException, JctResourceException {

        disposedFlag.throwIfSet();
        // Passes the File through to the adapter unchanged.
        ioLinkAdapter.writeVMM(data);

    }

    public void writeFirmware(File data) throws JctProtocolException, JctResourceException {

        disposedFlag.throwIfSet();
        ioLinkAdapter.writeFirmware(data);

    }

}
