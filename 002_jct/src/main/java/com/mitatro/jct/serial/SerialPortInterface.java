/*
 * A shared serial resource, opened with SerialPortParameters, that sends one InternalMessage and
 * blocks until its answer arrives or the timeout in milliseconds expires.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

public interface SerialPortInterface extends SharedResourceConcrete<SerialPortParameters> {

    public InternalMessage sendAndReceive(InternalMessage message, int timeOutMs)
            throws JctResourceException, JctProtocolException;

    @Override
    public boolean isOpen();

}
