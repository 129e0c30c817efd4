/*
 * Gives each holder its own handle on a shared EtherCatAdapter. Each bus, device,
 * object-dictionary, file-transfer and EEPROM method first checks the inherited disposed flag,
 * then forwards its arguments to the adapter held by the base class and returns the adapter's
 * result unchanged. Closing the handle only sets that flag, so the shared adapter stays open for
 * other holders while this handle refuses later forwarded calls. open and isOpen are the only
 * methods that skip the flag check.
 */
package com.mitatro.jct.ethercat;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

import java.io.File;
import java.util.List;

/**
 * The Proxy of the EtherCatAdapter. Every call is forwarded to the shared
 * EtherCatAdapter as long as this proxy has not been closed.
 *
 * @see EtherCatAdapter
 */
public class EtherCatAdapterProxy extends SharedResourceProxy<EtherCatAdapter, EtherCatAdapterDescriptor, EtherCatParameters>
    implements EtherCatAdapterInterface {
    /**
     * Passes all three values to the base class. Every method below reaches the adapter through
     * the inherited concreteObject field.
     */
    public EtherCatAdapterProxy(EtherCatAdapter concreteObject, EtherCatAdapterDescriptor descriptor, EtherCatParameters parameters) {
        super(concreteObject, descriptor, parameters);
    }

    /**
     * Marks only this proxy as disposed and leaves the shared adapter open. After this, every
     * method that calls throwIfSet stops before forwarding, so a closed handle can no longer drive
     * the bus.
     */
    @Override
    public void close() throws JctResourceException {
        disposedFlag.set();
    }

    /**
     * Reads the shared adapter's state without checking the flag, so this can still return true
     * after this proxy has been closed.
     */
    @Override
    public boolean isOpen() {
        return concreteObject.isOpen();
    }

    /**
     * Does nothing and ignores the given parameters, so the shared adapter cannot be opened
     * through this proxy.
     */
    @Override
    public void open(final EtherCatParameters parameters) throws JctResourceException {
    }

    @Override
    public byte[] readFileContentOverEtherCat(final int slaveId, final String sourceFile) throws JctProtocolException, JctResourceException {
        // The check runs before the forward here and in every method below, so a disposed proxy
        // stops before any bus traffic starts.
        disposedFlag.throwIfSet();
        return concreteObject.readFileContentOverEtherCat(slaveId, sourceFile);
    }

    @Override
    public void readFileOverEtherCat(final int slaveId, final String sourceFile, final File destinationFile)
        throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.readFileOverEtherCat(slaveId, sourceFile, destinationFile);
    }

    @Override
    public void readFileOverEtherCat(final int slaveId, final String sourceFile, final String destinationFile)
        throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.readFileOverEtherCat(slaveId, sourceFile, destinationFile);
    }

    @Override
    public long readRawNumber(final int slaveId, final OdAddress odAddress) throws JctProtocolException {
        disposedFlag.throwIfSet();
        return concreteObject.readRawNumber(slaveId, odAddress);
    }

    @Override
    public String readString(final int slaveId, final OdAddress odAddress, final boolean isOctetString)
        throws JctProtocolException {
        disposedFlag.throwIfSet();
        return concreteObject.readString(slaveId, odAddress, isOctetString);
    }

    @Override
    public void writeFileContentOverEtherCat(final int slaveId, final byte[] data, final String destinationFile)
        throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.writeFileContentOverEtherCat(slaveId, data, destinationFile);
    }

    @Override
    public void writeFileOverEtherCat(final int slaveId, final File sourceFile, final String destinationFile)
        throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.writeFileOverEtherCat(slaveId, sourceFile, destinationFile);
    }

    @Override
    public void writeFileOverEtherCat(final int slaveId, final String sourceFile, final String destinationFile)
        throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        concreteObject.writeFileOverEtherCat(slaveId, sourceFile, destinationFile);
    }

    /**
     * The length and value go through unchanged, and any range check is left to the adapter.
     */
    @Override
    public void writeRawNumber(final int slaveId, final OdAddress odAddress, final int length,
        final long value) throws JctProtocolException {
        disposedFlag.throwIfSet();
        concreteObject.writeRawNumber(slaveId, odAddress, length, value);
    }

    @Override
    public EtherCatState getDeviceState(final int slaveId) {
        // This method declares no checked exception, but the flag check still applies to it.
        disposedFlag.throwIfSet();
        return concreteObject.getDeviceState(slaveId);
    }

    @Override
    public boolean restartDevice(final int slaveId) {
        // The boolean is the adapter's own success result, and this proxy neither retries nor
        // interprets it.
        disposedFlag.throwIfSet();
        return concreteObject.restartDevice(slaveId);
    }

    @Override
    public boolean putDeviceInBootMode(final int slaveId) {
        disposedFlag.throwIfSet();
        return concreteObject.putDeviceInBootMode(slaveId);
    }

    @Override
    public boolean putDeviceInInitMode(final int slaveId) {
        disposedFlag.throwIfSet();
        return concreteObject.putDeviceInInitMode(slaveId);
    }

    @Override
    public boolean putDeviceFromBootToOpMode(int slaveId) {
        disposedFlag.throwIfSet();
        return concreteObject.putDeviceFromBootToOpMode(slaveId);
    }

    @Override
    public boolean startBusToPreOperational() {
        disposedFlag.throwIfSet();
        return concreteObject.startBusToPreOperational();
    }

    @Override
    public boolean startBusToOperational() {
        disposedFlag.throwIfSet();
        return concreteObject.startBusToOperational();
    }

    @Override
    public boolean startBusToBoot() {
        disposedFlag.throwIfSet();
        return concreteObject.startBusToBoot();
    }

    /**
     * The file is passed through as given, and the adapter does the reading and flashing.
     */
    @Override
    public boolean firmwareUpdateOnOneDevice(final int slaveId, final File sourceFile) throws JctResourceException {
        disposedFlag.throwIfSet();
        return concreteObject.firmwareUpdateOnOneDevice(slaveId, sourceFile);
    }

    @Override
    public boolean rescanBus(final boolean collectDeviceInformation) {
        // The flag goes through as given; whether device details are gathered again is the
        // adapter's decision.
        disposedFlag.throwIfSet();
        return concreteObject.rescanBus(collectDeviceInformation);
    }

    @Override
    public List<EtherCatDeviceDescription> getEtherCatDeviceDescriptions() {
        disposedFlag.throwIfSet();
        // The list is returned exactly as the adapter gives it, and this proxy does not copy or
        // filter it.
        return concreteObject.getEtherCatDeviceDescriptions();
    }

    @Override
    public List<Integer> getDeviceIds() {
        disposedFlag.throwIfSet();
        return concreteObject.getDeviceIds();
    }

    @Override
    public boolean writeEeprom(int slaveId, int eepromAddress, byte[] data)
        throws JctResourceException, JctProtocolException {
        disposedFlag.throwIfSet();
        return concreteObject.writeEeprom(slaveId, eepromAddress, data);
    }

    /**
     * The returned array comes straight from the adapter, and this proxy does not check its size
     * against length.
     */
    @Override
    public byte[] readEeprom(int slaveId, int eepromAddress, int length)
        throws JctResourceException, JctProtocolException {
        disposedFlag.throwIfSet();
        return concreteObject.readEeprom(slaveId, eepromAddress, length);
    }
}
