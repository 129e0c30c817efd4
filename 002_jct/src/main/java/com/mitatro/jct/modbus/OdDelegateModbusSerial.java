/*
 * Sends Modbus messages over a serial port and pauses after every exchange before the next request
 * may go out. The pause comes from an environment variable when it is set, otherwise from the
 * port's baud rate.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.SerialPortInterface;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.utils.EnvironmentVariables;
import com.mitatro.jct.utils.TimeUtils;

public class OdDelegateModbusSerial extends OdDelegateModbus {
	private static final int DEFAULT_WAIT_TIME = 2; // [ms] (wait two millisecond)
	private static final String JCT_MODBUS_SERIAL_WAIT_AFTER_SEND_MESSAGE = "JCT_MODBUS_SERIAL_WAIT_AFTER_SEND_MESSAGE";
	private SerialPortProxy serialPort;
	/**
	 * Pause in ms after each exchange; a negative value from the environment falls back to 2 ms.
	 */
	int waitTimeAfterSendMessage;

	public OdDelegateModbusSerial(SerialPortProxy serialPort, int modbusAddress, TransportType transportType) {
		super(modbusAddress);
		this.serialPort = serialPort;
		this.transportType = transportType;

		BaudRate baudRate = serialPort.getParameters().getBaudRate();
		if (System.getenv(JCT_MODBUS_SERIAL_WAIT_AFTER_SEND_MESSAGE) != null) {

			waitTimeAfterSendMessage = EnvironmentVariables.getInt(JCT_MODBUS_SERIAL_WAIT_AFTER_SEND_MESSAGE,
					DEFAULT_WAIT_TIME);

			if (waitTimeAfterSendMessage < 0)
				waitTimeAfterSendMessage = DEFAULT_WAIT_TIME;
		} else {
			// Example: at 9600 baud the gap is 3.5/960*1000 ≈ 3.65 ms, rounded up to 4 ms; above
			// 19200 baud 1.7 ms rounds up to 2 ms.
			waitTimeAfterSendMessage = (int) Math.ceil(getWaitTimeBetweenMessages(baudRate));
		}

	}

	@Override
	protected ModbusMessage transmit(ModbusMessage transmitMessage, int timeOut)
			throws JctResourceException, JctProtocolException {
		transmitMessage.setTransportType(transportType);
		// The sleep runs after every exchange, so back-to-back requests such as chunked domain
		// transfers are always spaced apart.
		ModbusMessage receivedmessage = (ModbusMessage) serialPort.sendAndReceive(transmitMessage, timeOut);
		TimeUtils.sleep(waitTimeAfterSendMessage,
				"Wait at least " + waitTimeAfterSendMessage + "ms before send next request");
		return receivedmessage;
	}

	/**
	 * Gap of 3.5 character times with 10 bits per character, fixed at 1.7 ms for rates above 19200
	 * baud.
	 */
	public double getWaitTimeBetweenMessages(BaudRate baudRate) {
		if (baudRate.getBaudRate() > BaudRate.BAUD_19200.getBaudRate())
			return 1.7;
		else
			return (1. / (baudRate.getBaudRate() / 10.) * 3.5 * 1e3);
	}

	public SerialPortInterface getSerialPort() {
		return serialPort;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	@Override
	public String toString() {
		return String.format("OdDelegateModbusSerial [port=%s]",
				serialPort.getDescriptor().getPortName());
	}

}
