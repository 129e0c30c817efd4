/*
 * Builds an OdDelegateRest from a host name and TCP port entered at the console. buildInternal
 * resolves the host to its first IPv4 address and creates the delegate, and cleanUp disposes it.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.rest.OdDelegateRest;

import java.net.UnknownHostException;

public class BuilderRest extends Builder {

	public static final String TYPE_VALUE = "rest";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";

	public BuilderRest() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		keyValues.set(HOSTNAME, utils.promptAndReadLine("Hostname or IP"));
		// Port 80 is used on an empty line or at the end of input; an empty answer to TCP port
		// [80] stores 80.
		keyValues.set(PORT, utils.promptAndReadLineWithDefault("TCP port", "80"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		String hostname = this.keyValues.getString(HOSTNAME);
		// Read as a long and narrowed to int when passed to the delegate.
		long port = this.keyValues.getIntOrThrow(PORT);
		try {
			// UnknownHostException and hosts without an IPv4 address are reported as
			// JctResourceException; resolution happens here at build time.
			this.odDelegate = new OdDelegateRest(BuilderUtils.getIpv4Address(hostname), (int) port);
		}
		catch (UnknownHostException e) {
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
