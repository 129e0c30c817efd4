/*
 * Builds a Modbus RTU OdDelegate over a serial port. The interview stores the port, baud rate and
 * Modbus address. buildInternal opens the port through the SerialPortManager singleton with the
 * chosen speed and fixed framing, then hands the port and address to OdDelegateModbusSerial.
 * cleanUp frees the port and then disposes the delegate.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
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

public class BuilderModbusRtuSerial extends Builder {

	public static final String TYPE_VALUE = "modbusrtuserial";
	public static final String PORT = "port";
	public static final String ADDRESS = "address";
	public static final String BAUDRATE = "baudrate";
	
	SerialPortProxy serialProxy;

	public BuilderModbusRtuSerial() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(PORT, utils.promptForSerialPort());
		// The defaults are 19200 baud and address 5 when the line is left empty or input ends; the
		// prompt shows them, as in Baud rate [19200].
		keyValues.set(BAUDRATE, utils.promptAndReadLineWithDefault("Baud rate", "19200"));
		keyValues.set(ADDRESS, utils.promptAndReadLineWithDefault("Modbus address", "5"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String port = this.keyValues.getStringOrThrow(PORT);
		long modbusAddress = this.keyValues.getIntOrThrow(ADDRESS);
				
		final SerialPortDescriptor descriptor = new SerialPortDescriptor(port);
		final TransportType transport = TransportType.RTU_SERIAL;
		// The entered baud rate, e.g. 19200, goes through BaudRate.fromValue. Data bits, stop bits
		// and even parity are fixed, and the same RTU_SERIAL transport is given to both the port
		// and the delegate.
		SerialPortParameters parameters = new SerialPortParameters(BaudRate.fromValue((int) this.keyValues.getIntOrThrow(BAUDRATE)), DataBits.BITS_8,
				StopBits.STOP_1, ParityBit.PARITY_EVEN, transport);
		
		this.serialProxy = SerialPortManager.getInstance().use(descriptor, parameters);
		this.odDelegate = new OdDelegateModbusSerial(serialProxy, (int)modbusAddress, transport);
		return odDelegate;
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		SerialPortManager.getInstance().free(this.serialProxy);
		odDelegate.dispose();		
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}

}
