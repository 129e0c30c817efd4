/*
 * Gives callers a per-user view of a shared ProfinetAdapter, forwarding each interface method to
 * the adapter held in the inherited concreteObject field. Data methods first call
 * disposedFlag.throwIfSet, so a proxy that has been closed refuses further reads, writes and
 * transfers. close closes the adapter and then sets that flag. open and isOpen skip the flag check
 * and pass straight through.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

import java.io.File;

public class ProfinetAdapterProxy
    extends
        SharedResourceProxy<ProfinetAdapter, ProfinetAdapterDescriptor, ProfinetParameters>
    implements
        ProfinetAdapterInterface {

    public ProfinetAdapterProxy(ProfinetAdapter concreteObject,
            ProfinetAdapterDescriptor descriptor, ProfinetParameters parameters) {
        super(concreteObject, descriptor, parameters);
    }

    @Override
    public void close() throws JctResourceException {
        // The adapter is closed first; if that throws, the flag below is not set and the proxy
        // still accepts data calls.
        concreteObject.close();

        disposedFlag.set();
    }

    @Override
    public boolean isOpen() {
        return concreteObject.isOpen();
    }

    @Override
    public void open(ProfinetParameters parameters) throws JctResourceException {
        // No disposed check here, unlike the data methods, so a closed proxy still forwards open.
        concreteObject.open(parameters);
    }

    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException {
        // Rejects use after close before the shared adapter is touched.
        disposedFlag.throwIfSet();
        return concreteObject.readNumber(odAddress);
    }

    @Override
    public String readString(OdAddress odAddress) throws JctProtocolException {
        disposedFlag.throwIfSet();
        return concreteObject.readString(odAddress);
    }

    @Override
    public void writeNumber(OdAddress odAddress, long value) throws JctProtocolException {
        disposedFlag.throwIfSet();
        concreteObject.writeNumber(odAddress, value);
    }

    @Override
    public void writeVMM(File data) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.writeVMM(data);
    }

    @Override
    public void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.writeFirmware(sourceFile);
    }
}
