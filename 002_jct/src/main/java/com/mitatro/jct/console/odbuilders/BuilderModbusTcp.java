/*
 * Builds a Modbus TCP OdDelegate from a host name and port entered at the console. buildInternal
 * resolves the host to its first IPv4 address and creates the delegate, and cleanUp disposes it.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.OdDelegateModbusTcp;
import com.mitatro.jct.od.OdDelegate;

import java.net.UnknownHostException;

public class BuilderModbusTcp extends Builder {

	public static final String TYPE_VALUE = "modbustcp";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";

	public BuilderModbusTcp() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(HOSTNAME, utils.promptAndReadLine("Hostname or IP"));
		// Port 502 is used when the line is left empty, while the host name has no default.
		keyValues.set(PORT, utils.promptAndReadLineWithDefault("TCP port", "502"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String hostname = this.keyValues.getString(HOSTNAME);
		long port = this.keyValues.getIntOrThrow(PORT);

		try {
			// The name is resolved at build time, not during the interview. If HOSTNAME is
			// missing, getString gives null and InetAddress.getAllByName(null) yields the loopback
			// address.
			this.odDelegate = new OdDelegateModbusTcp(BuilderUtils.getIpv4Address(hostname), (int) port);
		}
		catch (UnknownHostException e) {
			// Rethrown as JctResourceException with the original cause attached. A host that has
			// only IPv6 addresses already fails inside getIpv4Address with the same exception
			// type.
			throw new JctResourceException("Unknown host: " + hostname, e);
		}
		return this.odDelegate;
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		odDelegate.dispose();
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}
}
