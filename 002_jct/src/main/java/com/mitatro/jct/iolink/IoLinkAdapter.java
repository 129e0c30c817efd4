/*
 * Drives one IO-Link adapter on a serial COM port. open loads the native IO-Link library, opens
 * the port hardware and switches it into IO-Link mode; the read, write, power and firmware calls
 * then forward to that IoLinkBus. close shuts the hardware and pauses before dropping the bus, so
 * a later open starts fresh. Every public method except open synchronizes on lockIsOpen, so calls
 * on one adapter never interleave, and every method other than open, close and isOpen throws an
 * unchecked exception before open has succeeded.
 */
package com.mitatro.jct.iolink;

import com.mitatro.iolink.LibraryLoader;
import com.mitatro.iolink.lib.IoLinkLib;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulating all the command-specific stuff that the driver needs to
 * actually perform bus-related actions. The methods in this class construct the
 * relevant command sequences and provide the public interface of the driver to
 * upper layers.<br>
 */
public class IoLinkAdapter implements IoLinkAdapterInterface {

    private final Log logger = LogFactory.getLog(this.getClass());

    /**
     * Pause passed to TimeUtils.sleep after closing the hardware so the bus can shut down before
     * it may be reopened.
     */
    private static final int WAIT_TIME_FOR_CLOSE_IOLINK_HARDWARE = 2000;

    private static final String OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED = "Operation cannot be done before open() has been called";

    private IoLinkAdapterDescriptor adapterDescriptor;

    private IoLinkBus ioLinkBus;

    private final Object lockIsOpen = new Object();

    /**
     * Whether the adapter is open or not. Accessed while holding {@link #lockIsOpen}.
     */
    private volatile boolean isOpen;

    /**
     * Package-private so instances come from IoLinkAdapterManager; a new adapter starts closed
     * with no bus.
     */
    IoLinkAdapter(final IoLinkAdapterDescriptor adapterDescriptor) {
        super();
        this.adapterDescriptor = adapterDescriptor;
        this.isOpen = false;
    }

    @Override
    public void open(IoLinkParameters ioLinkParameter) throws JctResourceException {

        logger.debug("Opening IoLink adapter on: " + this.adapterDescriptor.getComPort());

        synchronized (this.lockIsOpen) {
            // A second open without close is rejected instead of opening the same port hardware
            // again.
            if (this.isOpen) {
                throw new JctResourceException("IO-Link adapter already open");
            }

            getOrCreateIoLinkBus(this.adapterDescriptor.getComPort());

            this.isOpen = true;
        }
    }

    /**
     * Builds the bus lazily. If switching to IO-Link mode throws, the finally block closes the
     * just-opened hardware and the field stays null, so a retried open begins from scratch.
     * Because isOpen is set only after this returns, a failed open leaves the adapter closed.
     */
    private IoLinkBus getOrCreateIoLinkBus(String comPort) throws JctResourceException {
        if (this.ioLinkBus == null) {
            IoLinkBus bus = new IoLinkBus(createIoLinkLib());
            bus.openHardware(comPort);
            boolean ready = false;
            try {
                bus.switchToIoLinkMode();
                ready = true;
            } finally {
                if (!ready) {
                    bus.closeHardware();
                }
            }
            this.ioLinkBus = bus;
        }
        return this.ioLinkBus;
    }

    /**
     * Fails with JctResourceException when the LibraryLoader supplies no IO-Link library.
     */
    private IoLinkLib createIoLinkLib() throws JctResourceException {
        LibraryLoader libloader = new LibraryLoader();
        Optional<IoLinkLib> ioLinkLibOptional = libloader.getIoLinkLib();
        if (!ioLinkLibOptional.isPresent()) {
            throw new JctResourceException("Unable to initiate the IO-Link driver");
        }
        return ioLinkLibOptional.get();
    }

    @Override
    public void close() throws JctResourceException {
        synchronized (this.lockIsOpen) {
            // Closing an adapter that is not open does nothing, so close may be called repeatedly.
            if (!this.isOpen) {
                return;
            }

            this.ioLinkBus.closeHardware();

            try {
                // An interrupted or failed pause is rethrown as JctResourceException before the
                // bus reference and the open flag are reset.
                TimeUtils.sleep(WAIT_TIME_FOR_CLOSE_IOLINK_HARDWARE, "Give bus time to shutdown.");
            } catch (JctTimeoutException e) {
                throw new JctResourceException(e.getMessage(), e);
            }

            // Clearing the bus makes the next open build a new IoLinkBus and reopen the hardware.
            this.ioLinkBus = null;

            this.isOpen = false;
        }
    }

    @Override
    public boolean isOpen() {
        // Taking the lock makes the answer wait for an open or close already in progress.
        synchronized (this.lockIsOpen) {
            return this.isOpen;
        }
    }

    @Override
    public long readNumber(OdAddress odAddress) throws JctProtocolException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            return this.ioLinkBus.readNumber(odAddress);
        }
    }

    @Override
    public String readString(OdAddress odAddress) throws JctProtocolException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            return this.ioLinkBus.readString(odAddress);
        }
    }

    @Override
    public void writeNumber(OdAddress odAddress, long value) throws JctProtocolException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            this.ioLinkBus.writeNumber(odAddress, value);
        }
    }

    @Override
    public void startBusToOperational() throws JctResourceException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            // Repeats the same IO-Link mode switch that open performs on a new bus.
            this.ioLinkBus.switchToIoLinkMode();
        }
    }

    @Override
    public void powerOn() throws JctResourceException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            this.ioLinkBus.switchOnPower();
        }
    }

    @Override
    public void powerOff() throws JctResourceException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            this.ioLinkBus.switchOffPower();
        }
    }

    @Override
    public void writeVMM(File data) throws JctProtocolException, JctResourceException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            // The bus receives the file's absolute path, not its contents.
            this.ioLinkBus.writeVMM(data.getAbsolutePath());
        }
    }

    @Override
    public void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException {
        synchronized (this.lockIsOpen) {
            checkIfOpen();
            this.ioLinkBus.writeFirmware(sourceFile.getAbsolutePath());
        }
    }

    /**
     * Called only while lockIsOpen is held; the unchecked exception lets operations report misuse
     * without declaring it.
     */
    private void checkIfOpen() {
        if (!this.isOpen) {
            throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
        }
    }

}
