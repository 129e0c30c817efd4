/*
 * Builds a CAN OdDelegate over an adapter taken from the ZkUsbCanAdapterManager singleton. The
 * interview stores the type, node ID, bitrate and a serial port name. buildInternal reads them
 * back, borrows the adapter for that port and wraps it with the node ID. cleanUp returns the same
 * adapter to the manager.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.zkusb.MitatroAdapterProxy;
import com.mitatro.jct.zkusb.OdDelegateMitatroAdapter;
import com.mitatro.jct.zkusb.ZkUsbCanAdapterManager;

public class BuilderCanZkUsbCan extends Builder {

	public static final String TYPE_VALUE = "zk-usb-can-1";
	public static final String BAUDRATE = "baudrate";
	public static final String NODEID = "nodeid";
	public static final String PORT = "comport";
	public static final String AUTO = "auto";

	private MitatroAdapterProxy canAdapter;

	public BuilderCanZkUsbCan() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(NODEID, utils.promptAndReadLineWithDefault("Node ID", "1"));
		keyValues.set(BAUDRATE, utils.promptAndReadLineWithDefault("Baudrate", "1000"));
		// The port has no default. The prompt repeats until an answer is given or input ends, and
		// on Windows a bare number such as 3 is stored as COM3.
		keyValues.set(PORT, utils.promptForSerialPort());
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String portName = this.keyValues.getStringOrThrow(PORT);
		long nodeId = this.keyValues.getIntOrThrow(NODEID);
		long baudrate = this.keyValues.getIntOrThrow(BAUDRATE);
		CanParameters canParameters = new CanParameters(Bitrate.fromValue((int) baudrate));
		// The port name is passed as the serial argument, so the adapter is looked up by port.
		canAdapter = ZkUsbCanAdapterManager.getInstance().useAdapterWithSerial(portName,
				canParameters);

		return new OdDelegateMitatroAdapter(canAdapter, (int) nodeId);
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		ZkUsbCanAdapterManager.getInstance().free(canAdapter);
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}
}
