/*
 * Builds an OdDelegate that talks SPI through a serial port. Only the port name is asked for.
 * buildInternal opens the port through the SerialPortManager singleton with fixed settings and
 * wraps it, and cleanUp disposes the delegate before freeing the port.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;
import com.mitatro.jct.spi.OdDelegateCom2Spi;

public class BuilderCom2Spi extends Builder {

	public static final String TYPE_VALUE = "com2spi";
	public static final String PORT = "port";

	/**
	 * Fixed line speed: the interview does not ask for one, so every connection of this type runs
	 * at 115200 baud.
	 */
	private static final int BAUDRATE = 115200;

	private SerialPortProxy serialProxy;

	public BuilderCom2Spi() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(PORT, utils.promptForSerialPort());
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String portValue = this.keyValues.getString(PORT);
		// Besides the fixed speed, the frame is always 8 data bits, 1 stop bit and even parity,
		// with the SPI transport type.
		SerialPortParameters parameters = new SerialPortParameters(BaudRate.fromValue(BAUDRATE), DataBits.BITS_8,
				StopBits.STOP_1, ParityBit.PARITY_EVEN, TransportType.SPI);
		SerialPortDescriptor descriptor = new SerialPortDescriptor(portValue);

		serialProxy = SerialPortManager.getInstance().use(descriptor, parameters);
		odDelegate = new OdDelegateCom2Spi(serialProxy);
		return odDelegate;
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		this.odDelegate.dispose();
		SerialPortManager.getInstance().free(serialProxy);
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}
}
