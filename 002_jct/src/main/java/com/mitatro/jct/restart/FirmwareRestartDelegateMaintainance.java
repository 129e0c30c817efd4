/*
 * Restarts the firmware by writing a reboot command, built from the configured reboot delay, to
 * the boot control address through the OD delegate, then blocking for 3000 ms. The write-and-wait
 * is passed as a callback to the inherited executeCodeThatCausesRestart, which runs it.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.serial.SerialPortProxy;

public class FirmwareRestartDelegateMaintainance extends FirmwareRestartDelegate {

	public static final long REBOOT_DELAY_MS = 3000L;

	public FirmwareRestartDelegateMaintainance(OdDelegate odDelegate, SerialPortProxy serialPortProxy) {
		super(odDelegate);
	}

	@Override
	public void restartFirmware() throws JctResourceException, JctProtocolException {
		executeCodeThatCausesRestart(this::writeRebootCommand);
	}

	private void writeRebootCommand() throws JctProtocolException, JctResourceException {
		final long command = getRebootCommandForDelay(getFirmwareRebootDelaysMs());
		log.info(String.format("Writing reboot command with %d ms delay: %X", getFirmwareRebootDelaysMs(), command));
		odDelegate.writeRawNumber(BOOT_CONTROL_ADDRESS, command);

		log.info("Waiting for reboot: " + REBOOT_DELAY_MS);
		try {
			// Blocks the calling thread for the full REBOOT_DELAY_MS; an interrupt ends the wait
			// early and is reported as a JctResourceException.
			Thread.sleep(REBOOT_DELAY_MS);
		} catch (InterruptedException ex) {
			throw new JctResourceException("Thread sleep exception: " + ex);
		}
	}
}
