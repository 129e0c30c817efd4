package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;

/**
 * The {@link ModbusReceiver} is an abstract interface for delegation of the modbus messages
 * towards the other classes if required.
 *
 */
@FunctionalInterface
public interface ModbusReceiver {

	/**
	 * Notifies this object about a new received message.
	 *
	 * @param message the received message.
	 * @throws JctProtocolException on a protocol error.
	 */
	void accept(ModbusMessage message) throws JctProtocolException;

}
