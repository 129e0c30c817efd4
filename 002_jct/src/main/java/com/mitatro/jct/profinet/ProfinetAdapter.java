/*
 * Represents one Ethernet interface as a Profinet adapter managed as a shared resource;
 * ProfinetAdapterManager builds it from a descriptor and ProfinetAdapterProxy forwards calls to
 * it. Each data method takes the lockIsOpen monitor, runs checkIfOpen and then throws
 * NotImplementedException. open logs and throws JctResourceException, and no method sets isOpen to
 * true. As a result, isOpen stays false from construction on, and checkIfOpen rejects each data
 * call with JctUncheckedException before the NotImplementedException line is reached.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;

import java.io.File;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfinetAdapter implements ProfinetAdapterInterface {

    private static final String NOT_IMPLEMENTED_YET = "Not implemented yet";
    private static final String OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED = "Operation cannot be done before open() has been called";
    private final Log logger = LogFactory.getLog(this.getClass());
    private ProfinetAdapterDescriptor adapterDescriptor;
    /**
     * Monitor that makes the open check and the operation after it one step for each caller.
     */
    private final Object lockIsOpen = new Object();
    /**
     * volatile as well as guarded, so a read outside the lock still sees the latest value.
     */
    private volatile boolean isOpen;

    ProfinetAdapter(ProfinetAdapterDescriptor adapterDescriptor) {
        this.adapterDescriptor = adapterDescriptor;
        isOpen = false;
    }

    @Override
    public void open(ProfinetParameters parameters) throws JctResourceException {
        // Logs the pcap interface from the descriptor before failing, so each open attempt leaves
        // a trace naming the interface.
        logger.debug("Opening Profinet adapter on: " + adapterDescriptor.getEthernetAdapter());
        // A checked exception, unlike the unchecked ones thrown by the other methods, so callers
        // of open must handle it; isOpen is left false.
        throw new JctResourceException("Profinet is not implemented yet! Only DCP-Protokoll!");
    }

    @Override
    public void close() throws JctResourceException {
        synchronized (lockIsOpen) {
            // Throws while holding the lock; the monitor is released as the exception leaves the
            // block.
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }
    }


    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException {
        synchronized (lockIsOpen) {
            // Runs first, so while isOpen is false the caller gets JctUncheckedException rather
            // than NotImplementedException.
            checkIfOpen();
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }
    }

    @Override
    public String readString(OdAddress odAddress) throws JctProtocolException {
        synchronized (lockIsOpen) {
            checkIfOpen();
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }
    }

    @Override
    public void writeNumber(OdAddress odAddress, long value) throws JctProtocolException {
        synchronized (lockIsOpen) {
            checkIfOpen();
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }
    }

    @Override
    public void writeVMM(File data) throws JctProtocolException, JctResourceException {
        synchronized (lockIsOpen) {
            checkIfOpen();
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }

    }

    @Override
    public void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException {
        synchronized (lockIsOpen) {
            checkIfOpen();
            throw new NotImplementedException(NOT_IMPLEMENTED_YET);
        }
    }

    /**
     * Called only while holding lockIsOpen, so the flag cannot change between the check and the
     * work it guards.
     */
    private void checkIfOpen() {
        if (!isOpen) {
            // Unchecked, so it passes through methods that declare only JctProtocolException.
            throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
        }
    }

    @Override
    public boolean isOpen() {
        synchronized (lockIsOpen) {
            return isOpen;
        }
    }
}
