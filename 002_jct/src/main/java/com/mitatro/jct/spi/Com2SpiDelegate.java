/*
 * Sends Com2SpiMessage frames over a SerialPortInterface by wrapping each one as an
 * InternalMessage and calling sendAndReceive with the configured timeout. One method drops the
 * reply, while the other parses the reply bytes back into a Com2SpiMessage.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.SerialPortInterface;
import com.mitatro.jct.utils.ArrayUtil;

public class Com2SpiDelegate {
	private SerialPortInterface serialPort;
	/**
	 * Passed unchanged as the timeout argument of every sendAndReceive call; it stays 5000 unless
	 * setReceiveTimeout changes it.
	 */
	private int receiveTimeout = 5000;

	public Com2SpiDelegate(SerialPortInterface serialPort) {
		this.serialPort = serialPort;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public void sendMessageAndDiscardAnswer(Com2SpiMessage sendMessage) throws JctProtocolException, JctResourceException {
		serialPort.sendAndReceive(convertMessage(sendMessage), receiveTimeout);
	}

	public Com2SpiMessage sendAndReturnAnswer(Com2SpiMessage sendMessage)
			throws JctProtocolException, JctResourceException {
		InternalMessage receivedMessage = serialPort.sendAndReceive(convertMessage(sendMessage), receiveTimeout);
		return Com2SpiMessage.fromBytes(receivedMessage.toByteArray());
	}

	/**
	 * The adapter keeps a reference to sendMessage and calls asByteArray on each use, so it
	 * reflects the message content at the moment of sending.
	 */
	private InternalMessage convertMessage(final Com2SpiMessage sendMessage) {
		return new InternalMessage() {
			@Override
			public byte[] toByteArray() throws JctProtocolException {
				return sendMessage.asByteArray();
			}

			@Override
			public String toString() {
				return ArrayUtil.toString(sendMessage.asByteArray());
			}
		};
	}

}
