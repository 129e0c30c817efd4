package com.mitatro.jct.iolink;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

import java.io.File;

/**
 * Operations of an IO-Link adapter, shared as a resource opened with IoLinkParameters. The adapter
 * must be open before any of these calls. IoLinkAdapter throws an unchecked exception otherwise
 * and serializes all calls on one lock. Addresses and files are passed to the device layer and
 * must not be null.
 */
public interface IoLinkAdapterInterface extends SharedResourceConcrete<IoLinkParameters> {

    /**
     * Reads a raw number from the device.
     *
     * @param odAddress the OD address; cannot be null
     * @return the result
     * @throws JctProtocolException A protocol error occurs.
     */
    long readNumber(OdAddress odAddress) throws JctProtocolException;

    /**
     * Reads a string from the device.
     *
     * @param odAddress the OD address; cannot be null
     * @return the result
     * @throws JctProtocolException A protocol error occurs.
     */
    String readString(OdAddress odAddress) throws JctProtocolException;

    /**
     * Writes a vmm file on the device.
     *
     * @param data sequence of data to use
     * @throws JctProtocolException if a protocol error occurs
     * @throws JctResourceException if the communication is not possible
     */
    void writeVMM(File data) throws JctProtocolException, JctResourceException;

    /**
     * Writes firmware data to the device.
     *
     * @param sourceFile source file from which to read the required data; cannot be null
     * @throws JctProtocolException if a protocol error occurs
     * @throws JctResourceException if the communication is not possible
     */
    void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException;

    /**
     * Writes a raw number on the device.
     *
     * @param odAddress the OD address; cannot be null
     * @param value value to write
     * @throws JctProtocolException A protocol error occurs.
     */
    void writeNumber(OdAddress odAddress, long value) throws JctProtocolException;

    /**
     * Brings the bus into operational mode in order to communicate with the device.
     *
     * @throws JctResourceException if no communication is possible
     */
    void startBusToOperational() throws JctResourceException;

    /**
     * Will switch the power current on
     *
     * @throws JctResourceException if no communication is possible
     */
    void powerOn() throws JctResourceException;

    /**
     * Will switch the power current off
     *
     * @throws JctResourceException if no communication is possible
     */
    void powerOff() throws JctResourceException;

}
