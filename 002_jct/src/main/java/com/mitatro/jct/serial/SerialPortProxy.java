/*
 * Lightweight handle to a shared serial port. It forwards sendAndReceive and isOpen to the
 * underlying port, but ignores open and close, so a holder cannot close the shared port. The
 * manager reaches the real port through getSerialPortInterface to close or reopen it.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

public class SerialPortProxy extends SharedResourceProxy<SerialPortInterface, SerialPortDescriptor, SerialPortParameters> implements SerialPortInterface {

    public SerialPortProxy(SerialPortInterface concreteObject, SerialPortDescriptor descriptor, SerialPortParameters parameters) {
        super(concreteObject, descriptor, parameters);
    }
    @Override
    public void open(SerialPortParameters parameters) throws JctResourceException {}

    @Override
    public void close() throws JctResourceException {}

    @Override
    public InternalMessage sendAndReceive(InternalMessage message, int timeOutMs) throws JctResourceException, JctProtocolException {
        return concreteObject.sendAndReceive(message, timeOutMs);
    }

    /**
     * Package-private so only serial classes such as SerialPortManager can reach the real port.
     */
    SerialPortInterface getSerialPortInterface() {
        return concreteObject;
    }

    @Override
    public boolean isOpen() {
        return concreteObject.isOpen();
    }
}
