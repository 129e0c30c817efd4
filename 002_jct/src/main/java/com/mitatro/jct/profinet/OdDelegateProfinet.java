/*
 * Gives the Profinet connection an object-dictionary delegate whose reads, writes and domain
 * transfers each throw UnsupportedOperationException with one shared message. A caller reaching
 * the device through it gets an unchecked exception instead of data. It holds no state and touches
 * no adapter; DelegateProviderProfinet creates it with no arguments and passes it to the
 * bootloader delegate. Of its methods, only toString returns normally.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;

import java.io.File;

public class OdDelegateProfinet extends OdDelegate {

    /**
     * One message for every operation, so callers see the same text whichever method they reach.
     */
    private static final String NOT_YET_IMPLEMENTED = "Not yet implemented";

    @Override
    public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        // UnsupportedOperationException is unchecked, so callers that catch only
        // JctProtocolException or JctResourceException will not catch it.
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }


    @Override
    public void writeBytesToDomain(OdAddress odAddress, byte[] block)
                    throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    @Override
    public String toString() {
        // A fixed name with no per-instance detail, since the object carries no fields.
        return "OdDelegateProfinet";
    }

    @Override
    public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    @Override
    public void writeRawNumber(OdAddress odAddress, long value)
                    throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    @Override
    public byte[] readBytesFromDomain(OdAddress odAddress)
                    throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    @Override
    public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    public void writeVMM(File data) throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }

    public void writeFirmware(File data) throws JctProtocolException, JctResourceException {
        throw new UnsupportedOperationException(NOT_YET_IMPLEMENTED);
    }
}
