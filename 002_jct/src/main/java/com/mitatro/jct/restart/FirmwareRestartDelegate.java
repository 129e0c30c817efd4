package com.mitatro.jct.restart;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.utils.TimeUtils;

import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FirmwareRestartDelegate {

	protected static final OdAddress BOOT_CONTROL_ADDRESS = new OdAddress(0x2800, 1);
	
	/** "boot" in ASCII, little-endian */
	protected static final long BOOT_CONTROL_VALUE_REBOOT = 0x746F6F62L;

	/**
	 * Address to which the delay before the firmware reboots is written.
	 */
	protected static final OdAddress BOOT_DELAY_ADDRESS = new OdAddress(0x2800, 2);

	/**
	 * Time for firmware to shutdown, the actual deadline should be
	 *         the reboot time + this delay
	 */
	protected static final long TIME_FOR_FIRMWARE_TO_SHUTDOWN = 500;

	/**
	 * Max time before we consider a firmware start has timed out
	 */
	protected static final long TIMEOUT_START = 20000;

	/**
	 * We need an address which will be reset to a certain value if the firmware reboots and alive if the bootloader is active.
	 */
	private static final OdAddress DOMAIN_CONTROL_BL = new OdAddress(0x1F51, 1);
	/**
	 * The canary is set to 0xFF before a restart, and the wait requires it to read 0. This tells a
	 * restarted firmware apart from the old one still answering.
	 */
	protected static final OdAddress CANARY_ADDRESS = DOMAIN_CONTROL_BL;
	protected static final long CANARY_VALUE_SET = 0xFF;
	protected static final long CANARY_VALUE_EXPECT = 0;

	protected static final OdAddress DEVICE_TYPE = new OdAddress(0x1000, 0);
	/** "boot" in ASCII, little-endian */
	protected static final int DEVICE_TYPE_BOOTLOADER = 0x746F6F62;
	protected static final OdAddress FIRMWARE_NOT_BL_ADDRESS = new OdAddress(0x6040, 0);

	protected static final Log log = LogFactory.getLog(FirmwareRestartDelegate.class);

	protected final OdDelegate odDelegate;

	public FirmwareRestartDelegate(OdDelegate odDelegate) {
		this.odDelegate = odDelegate;
	}

	private long firmwareShutdownDelaysMs = 0;

	/**
	 * Sets the delay the firmware waits before rebooting. The default is '0', which reboots immediately.
	 *
	 * @param firmwareShutdownDelaysMs
	 */
	public void setFirmwareShutdownDelaysMs(long firmwareShutdownDelaysMs) {
		this.firmwareShutdownDelaysMs = firmwareShutdownDelaysMs;
	}

	public long getFirmwareRebootDelaysMs() {
		return this.firmwareShutdownDelaysMs;
	}

	/**
	 * Perform a software reset of the device and wait until the firmware is reachable again. <br/>
	 * It does not enter bootloader mode, for that use {@link #restartToBootloader()} instead.
	 *
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	public void restartFirmware() throws JctResourceException, JctProtocolException {
		executeCodeThatCausesRestart(this::writeRebootCommand);
	}

	/**
	 * @throws JctProtocolException
	 * @throws JctResourceException
	 */
	private void writeRebootCommand() throws JctProtocolException, JctResourceException {
		long command = getRebootCommandForDelay(getFirmwareRebootDelaysMs());
		log.info(String.format("Writing reboot command with %d ms delay: %X", getFirmwareRebootDelaysMs(), command));
		odDelegate.writeRawNumber(BOOT_CONTROL_ADDRESS, command);
	}
	
	@FunctionalInterface
	public interface ExecutionBlock {
		public void execute() throws JctResourceException, JctProtocolException;
	}

	/**
	 * The canary is written before the command, so the old firmware cannot pass the restart check.
	 * The delay is written before the command because the reboot uses it. Afterwards the method
	 * sleeps delay + 500 ms, then polls.
	 */
	public void executeCodeThatCausesRestart(ExecutionBlock executionBlock) throws JctResourceException, JctTimeoutException, JctProtocolException {

		writeCanary();
		writeFirmwareShutdownDelay();
		executionBlock.execute();
		onFirmwareRestart();
		waitForSuccessfulFirmwareRestart();
	}

	/**
	 * No canary and no wait for the device: the caller has to detect whatever comes up after the
	 * shutdown.
	 */
	public void executeCodeThatCausesShutdown(ExecutionBlock executionBlock) throws JctResourceException, JctProtocolException {

		writeFirmwareShutdownDelay();
		executionBlock.execute();
		onFirmwareShutdown();
	}

	protected void waitForSuccessfulFirmwareRestart() throws JctTimeoutException {
		
		// Exceptions are expected while the device is down and count as not yet restarted. Only a
		// non-bootloader device type together with a reset canary ends the wait.
		Supplier<Boolean> condition  = () -> {
			try {
				if (!isInFirmwareNotBootloader()) {
					return false;
				}

				if (!isCanaryDied()) {
					return false;
				}

				return true;
			} catch (JctProtocolException | JctResourceException e) {
				if(log.isTraceEnabled()){
					log.trace("Got exception while checking if the firmware restarted (exceptions are expected in this phase)" , e);
				}
				else{
					log.debug("Got exception while checking if the firmware restarted (exceptions are expected in this phase): " + e.toString());
				}
				return false;
			}
		};
		
		long pollingIntervalMs = 100;
		// Polls every 100 ms for up to 20 s, after the sleep in onFirmwareRestart.
		TimeUtils.waitUntilWithNoCheckedExceptionAllowed(condition, pollingIntervalMs, TIMEOUT_START, "Waiting for firmware connection to be reestablished");
	}

	/**
	 * Restarts the device into the bootloader.
	 *
	 * @throws JctProtocolException
	 * @throws JctResourceException
	 */
	public void restartToBootloader() throws JctProtocolException, JctResourceException {
		executeCodeThatCausesShutdown(() -> {
			// Writes 0x80 (bit 7) to the whole entry before the reboot command, replacing its
			// other bits.
			final int BIT_INDEX = 7;
			this.odDelegate.writeRawNumber(DOMAIN_CONTROL_BL, 1l << (BIT_INDEX));
			writeRebootCommand();
		});
	}

	protected void writeCanary() throws JctProtocolException, JctResourceException {

		log.debug("Writing canary");
		this.odDelegate.writeRawNumber(CANARY_ADDRESS, CANARY_VALUE_SET);
	}

	protected boolean isInFirmwareNotBootloader() throws JctProtocolException, JctResourceException {
		if (this.odDelegate.readRawNumber(DEVICE_TYPE) == DEVICE_TYPE_BOOTLOADER) {
			return false;
		}
		return true;
	}

	protected boolean isCanaryDied() throws JctProtocolException, JctResourceException {
		if (this.odDelegate.readRawNumber(CANARY_ADDRESS) != CANARY_VALUE_EXPECT) {
			return false;
		}
		return true;
	}

	protected void writeFirmwareShutdownDelay() throws JctProtocolException, JctResourceException {
		log.debug("writeRawNumber " + BOOT_DELAY_ADDRESS + " " + getFirmwareRebootDelaysMs());
		try {
			odDelegate.writeRawNumber(BOOT_DELAY_ADDRESS, getFirmwareRebootDelaysMs());
		} catch (JctProtocolException e) {
			// Only protocol errors are tolerated here; a JctResourceException still aborts the
			// restart.
			log.warn("Failed to write the boot delay, the firmware is probably outdated (<FIR-v1646-B391028)", e);
		}
	}

	protected void onFirmwareRestart() throws JctProtocolException, JctResourceException {
		TimeUtils.sleep(getFirmwareRebootDelaysMs() + TIME_FOR_FIRMWARE_TO_SHUTDOWN,
				"give firmware time to restart");
	}

	protected void onFirmwareShutdown() throws JctProtocolException, JctResourceException {
		TimeUtils.sleep(getFirmwareRebootDelaysMs() + TIME_FOR_FIRMWARE_TO_SHUTDOWN,
				"give firmware time to shut down");
	}

	static long getRebootCommandForDelay(long delayMs) {
		if (delayMs < 0) {
			log.warn("Invalid delay: " + delayMs);
			delayMs = 0;
		}

		// Rounds up to whole seconds, so 1 ms already gives 1 s. Zero or a negative delay gives
		// the plain reboot value.
		long seconds = (long) Math.ceil((double) delayMs / 1000d);

		if (seconds == 0) {
			// no delay: plain reboot command
			return BOOT_CONTROL_VALUE_REBOOT;
		}

		// the delay is sent as a single ASCII digit
		if (seconds > 9) {
			seconds = 9;
			log.warn("Delay is too long (" + delayMs + "ms) using maximum instead: " + seconds + "s");
		}

		long constantPart = 0x747372;
		// The ASCII digit goes into the top byte. Example: 2500 ms gives 3 s, (3 + 0x30) << 24 =
		// 0x33000000, plus 0x747372 gives 0x33747372.
		long variablePart = (seconds + 0x30) << (3*8);
		return constantPart + variablePart;
	};

}
