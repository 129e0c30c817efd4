/*
 * Builds a CAN OdDelegate over an IXXAT adapter. The interview records the type, node ID, bitrate
 * and an optional adapter serial. buildInternal reads them back, asks the IxxatAdapterManager
 * singleton for a matching adapter or for any adapter, and keeps that adapter so that cleanUp can
 * hand it back to the manager.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.can.CanAdapterProxy;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.OdDelegateCan;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ixxat.IxxatAdapterManager;
import com.mitatro.jct.od.OdDelegate;

public class BuilderCanIxxat extends Builder {

	public static final String TYPE_VALUE = "canixxat";
	public static final String BAUDRATE = "baudrate";
	public static final String NODEID = "nodeid";
	public static final String SERIAL = "serial";
	public static final String AUTO = "auto";

	private CanAdapterProxy canAdapter;

	public BuilderCanIxxat() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(NODEID, utils.promptAndReadLineWithDefault("Node ID", "1"));
		keyValues.set(BAUDRATE, utils.promptAndReadLineWithDefault("Baudrate", "1000"));
		String serial = utils.promptAndReadLineWithDefault("IXXAT serial", AUTO);
		// Answering auto, or leaving the line empty (which yields the auto default), stores no
		// serial. buildInternal then takes the useAny branch.
		if (!serial.equals(AUTO)) {
			keyValues.set(SERIAL, serial);
		}
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String adapterSerialNumber = this.keyValues.getString(SERIAL);
		long nodeId = this.keyValues.getIntOrThrow(NODEID);
		long baudrate = this.keyValues.getIntOrThrow(BAUDRATE);
		// With the interview default the baudrate is 1000, giving Bitrate.fromValue(1000). The
		// long read from keyValues is narrowed to int, as is the node ID below.
		CanParameters canParameters = new CanParameters(Bitrate.fromValue((int) baudrate));

		if (adapterSerialNumber != null) {
			canAdapter = IxxatAdapterManager.getInstance().useAdapterWithSerial(adapterSerialNumber, canParameters);
		} else {
			canAdapter = IxxatAdapterManager.getInstance().useAny(canParameters);
		}
		return new OdDelegateCan(canAdapter, (int) nodeId);
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		IxxatAdapterManager.getInstance().free(canAdapter);
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}
}
