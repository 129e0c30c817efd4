/*
 * Builds a Modbus OdDelegate over a serial port with the RTU_VCP transport. The interview asks
 * only for the port and the Modbus address. buildInternal opens the port through the
 * SerialPortManager singleton with fixed settings and wraps it in OdDelegateModbusSerial. cleanUp
 * frees the port, then disposes the delegate.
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

public class BuilderModbusRtuVcp extends Builder {

	public static final String TYPE_VALUE = "modbusrtuvcp";
	public static final String PORT = "port";
	public static final String ADDRESS = "address";

	SerialPortProxy serialProxy;

	public BuilderModbusRtuVcp() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(PORT, utils.promptForSerialPort());
		// The address defaults to 5 on an empty line or at the end of input, and is narrowed from
		// long to int in buildInternal.
		keyValues.set(ADDRESS, utils.promptAndReadLineWithDefault("Modbus address", "5"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String port = this.keyValues.getStringOrThrow(PORT);
		long modbusAddress = this.keyValues.getIntOrThrow(ADDRESS);
		final SerialPortDescriptor descriptor = new SerialPortDescriptor(port);
		final TransportType transport = TransportType.RTU_VCP;

		// The speed is always 19200 baud here, with 8 data bits, 1 stop bit and even parity,
		// because no baud rate is stored for this type.
		SerialPortParameters parameters = new SerialPortParameters(BaudRate.BAUD_19200, DataBits.BITS_8,
				StopBits.STOP_1, ParityBit.PARITY_EVEN, transport);
		serialProxy = SerialPortManager.getInstance().use(descriptor, parameters);
		odDelegate = new OdDelegateModbusSerial(serialProxy, (int) modbusAddress, transport);
		return odDelegate;
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		SerialPortManager.getInstance().free(serialProxy);
		odDelegate.dispose();
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}

}
