/*
 * Contract for a message that turns itself into bytes; ModbusMessagePredictor returns a
 * ModbusMessage through it.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

@FunctionalInterface
public interface InternalMessage {
	public byte[] toByteArray() throws JctProtocolException, JctResourceException;
}
