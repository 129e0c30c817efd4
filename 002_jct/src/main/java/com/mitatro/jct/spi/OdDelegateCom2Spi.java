package com.mitatro.jct.spi;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.ModbusMessage;
import com.mitatro.jct.modbus.ModbusUtil;
import com.mitatro.jct.modbus.OdDelegateModbus;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.utils.CommunicationTracing;

/**
 * Object dictionary access through a COM2SPI converter: Modbus over SPI. Each Modbus RTU frame
 * (address 1, with CRC) travels as the payload of a {@link Com2SpiMessage} with info byte 1, and
 * the answer comes back the same way.
 */
public class OdDelegateCom2Spi extends OdDelegateModbus {

	/** Info byte of frames whose payload is a Modbus RTU frame. */
	public static final int INFO_BYTE_MODBUS = 0x01;

	private static final int MODBUS_ADDRESS = 1;

	private final SerialPortProxy serialPort;

	private final Com2SpiDelegate com2SpiDelegate;

	public OdDelegateCom2Spi(SerialPortProxy serialPort) {
		super(MODBUS_ADDRESS);
		this.serialPort = serialPort;
		this.transportType = TransportType.RTU_SERIAL;
		this.com2SpiDelegate = new Com2SpiDelegate(serialPort);
	}

	@Override
	protected ModbusMessage transmit(ModbusMessage transmitMessage, int timeOut)
			throws JctResourceException, JctProtocolException {
		transmitMessage.setTransportType(transportType);
		Com2SpiMessage sendMessage = new Com2SpiMessage();
		sendMessage.setInfoByte(new InfoByte(INFO_BYTE_MODBUS));
		sendMessage.setData(transmitMessage.toByteArray());
		com2SpiDelegate.setReceiveTimeout(timeOut);
		CommunicationTracing.notifyTracers("TX: " + transmitMessage);
		Com2SpiMessage answer = com2SpiDelegate.sendAndReturnAnswer(sendMessage);
		ModbusMessage answerMessage = new ModbusMessage(answer.getData(), ModbusUtil.Direction.RESPONSE, transportType);
		CommunicationTracing.notifyTracers("RX: " + answerMessage);
		return answerMessage;
	}

	public SerialPortProxy getSerialPort() {
		return serialPort;
	}

	@Override
	public String toString() {
		return String.format("OdDelegateCom2Spi [port=%s]", serialPort.getDescriptor().getPortName());
	}
}
