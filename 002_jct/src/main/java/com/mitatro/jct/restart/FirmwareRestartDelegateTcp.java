/*
 * Waits after a firmware restart until the device's TCP endpoint accepts connections again.
 * onFirmwareRestart first runs the inherited restart handling, then polls isTcpPortOpen every 500
 * ms for up to 25000 ms, which is 20000 ms plus 5000 ms allowed for DHCP.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.utils.TimeUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Supplier;

/**
 * Provides functionality for firmware restart to work exclusively with an
 * endpoint available via TCP.
 *
 */
class FirmwareRestartDelegateTcp extends FirmwareRestartDelegate {
	protected static final long TIMEOUT_TCP_CHECK = 500L;

	protected Inet4Address inet4Address;

	protected int tcpPort;

	public FirmwareRestartDelegateTcp(OdDelegate odDelegate, Inet4Address inet4Address, int tcpPort) {
		super(odDelegate);
		this.inet4Address = inet4Address;
		this.tcpPort = tcpPort;
	}

	@Override
	protected void onFirmwareRestart() throws JctProtocolException, JctResourceException {
		super.onFirmwareRestart();
		final Supplier<Boolean> condition = this::isTcpPortOpen;
		final long pollingIntervalMs = TIMEOUT_TCP_CHECK;
		final long additionalTimeoutForDhcp = 5000;
		TimeUtils.waitUntilWithNoCheckedExceptionAllowed(condition, pollingIntervalMs,
				20000L + additionalTimeoutForDhcp,
				"waiting for firmware connection to be reestablished");
	}

	public boolean isTcpPortOpen() {
		try (Socket client = new Socket()) {
			InetSocketAddress inetSocketAddress = new InetSocketAddress(inet4Address, tcpPort);
			// The 500 ms polling constant is also the connect timeout, so a probe that gets no
			// answer gives up after 500 ms. Any IOException, such as a refusal or a timeout,
			// counts as closed, and try-with-resources closes the socket in both outcomes.
			client.connect(inetSocketAddress, (int) (TIMEOUT_TCP_CHECK));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
