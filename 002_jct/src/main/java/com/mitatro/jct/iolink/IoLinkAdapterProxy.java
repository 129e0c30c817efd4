/*
 * Wraps an IoLinkAdapter behind IoLinkAdapterInterface and forwards each call to it. Every
 * operation except open, close and isOpen first calls disposedFlag.throwIfSet, so it fails once
 * the proxy has been closed. close closes the wrapped adapter and then marks the proxy disposed.
 * open opens the adapter with the given parameters and then starts the bus to operational, so a
 * caller gets a running bus from a single call.
 */
package com.mitatro.jct.iolink;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IoLinkAdapterProxy extends SharedResourceProxy<IoLinkAdapter, IoLinkAdapterDescriptor, IoLinkParameters> implements IoLinkAdapterInterface {
   
    private final Log logger = LogFactory.getLog(this.getClass());
    
    /**
     * The superclass stores the adapter, its descriptor and its parameters; every method here
     * reaches the adapter through concreteObject.
     */
    public IoLinkAdapterProxy(IoLinkAdapter concreteObject, IoLinkAdapterDescriptor descriptor, IoLinkParameters parameters) {        
        super(concreteObject, descriptor, parameters);
    }
    
    @Override
    public void close () throws JctResourceException {
        
        concreteObject.close();
        // The flag is set only after the adapter's close returns. If close throws, this line is
        // skipped and the proxy stays usable.
        disposedFlag.set();
        
    }

    @Override
    public boolean isOpen() {

        return concreteObject.isOpen();  
        
    }

    @Override
    public void open(IoLinkParameters parameters) throws JctResourceException {
        
        concreteObject.open(parameters);  
        logger.debug("Start Bus in IO-Link Mode");
        // This runs only after open has returned without an exception. If open throws, the bus is
        // never started.
        concreteObject.startBusToOperational();
        
        
    }

    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException {
        
        // Fails at once after close, before any call reaches the wrapped adapter. The other
        // guarded methods below follow the same rule.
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
    public void startBusToOperational() throws JctResourceException {
    
        disposedFlag.throwIfSet();        
        concreteObject.startBusToOperational();
        
    }
    
    @Override
    public void writeVMM(File data) throws JctProtocolException, JctResourceException {

        disposedFlag.throwIfSet();
        concreteObject.writeVMM(data);
        
    }
    
    @Override
    public void powerOn() throws JctResourceException {
        
        disposedFlag.throwIfSet();
        concreteObject.powerOn();
        
    }
    
    @Override
    public void powerOff() throws JctResourceException {
        
        disposedFlag.throwIfSet();
        concreteObject.powerOff();       
        
    }
    
    @Override
    public void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException {        
        
        disposedFlag.throwIfSet();
        concreteObject.writeFirmware(sourceFile);
        
    }


}
