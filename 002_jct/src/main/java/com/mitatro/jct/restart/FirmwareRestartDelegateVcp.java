/*
 * Keeps a serial port in step with a firmware restart. The shutdown hook closes the port through
 * the shared SerialPortManager. The restart hook passes it to closeAndReopen with a port-check
 * timeout of the reboot delay plus 3000 ms for OS cleanup, and a 30000 ms limit on waiting for the
 * port to return.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortProxy;

public class FirmwareRestartDelegateVcp extends FirmwareRestartDelegate {

	private SerialPortProxy serialPortProxy;
	public static final long FIRMWARE_REBOOT_DELAY_MS = 2000l;
	public static final long OS_DELAY_PORT_CLEANUP = 3000l;
	private static final long TIMEOUT_FOR_PORT_AVAILIBILITY = 30000l;

	public FirmwareRestartDelegateVcp(OdDelegate odDelegate, SerialPortProxy serialPortProxy) {
		super(odDelegate);
		// Sets the shutdown delay to 2000 ms for every instance.
		setFirmwareShutdownDelaysMs(FIRMWARE_REBOOT_DELAY_MS);
		this.serialPortProxy = serialPortProxy;
	}

	@Override
	protected void onFirmwareShutdown() throws JctProtocolException, JctResourceException {
		closePort();
	}

	private void closePortThenWaitAndReopen() throws JctTimeoutException, JctResourceException {
		// Example: with a 2000 ms reboot delay the port check gets 2000 + 3000 = 5000 ms.
		final long timeoutForPortCheckMs = getFirmwareRebootDelaysMs() + OS_DELAY_PORT_CLEANUP;
		SerialPortManager.getInstance().closeAndReopen(serialPortProxy, timeoutForPortCheckMs,
				TIMEOUT_FOR_PORT_AVAILIBILITY);
	}

	private void closePort() throws JctTimeoutException, JctResourceException {
		SerialPortManager.getInstance().close(serialPortProxy);
	}

	@Override
	protected void onFirmwareRestart() throws JctProtocolException, JctResourceException {
		closePortThenWaitAndReopen();
	}
}
