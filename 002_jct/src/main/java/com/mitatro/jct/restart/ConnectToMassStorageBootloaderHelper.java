/*
 * Restarts a device from its running firmware into the mass storage bootloader, then returns a
 * bootloader delegate bound to the storage root that appears afterwards. The public entry points
 * first read the device identifier from the firmware object dictionary, then restart, dispose the
 * firmware delegate and wait for a storage root that matches that identifier. The identifier has
 * to be read first because the firmware delegate is disposed before the wait begins.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.bootloader.BootloaderDelegateMassStorage;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.id.DeviceIdentifier;
import com.mitatro.jct.id.DeviceIdentifierUtils;
import com.mitatro.jct.ms.ScannerMassStorage;
import com.mitatro.jct.od.OdDelegate;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Restarts a firmware into the mass storage bootloader and connects to it.
 * 
 */
public class ConnectToMassStorageBootloaderHelper {

	protected final Log log = LogFactory.getLog(this.getClass());

	/**
	 * Timeout used by the single-argument overload, for example 10000 ms to wait for the
	 * bootloader storage root.
	 */
	private static final long CONNECT_TIMEOUT_MS = 10000;

	public BootloaderDelegateMassStorage connectWithMassStorage(final OdDelegate firmwareOdDelegate, long timeOutInMs)
			throws JctResourceException, JctProtocolException {
		// The identifier is read here, while the firmware delegate is still open. The
		// three-argument overload disposes that delegate before the wait begins.
		DeviceIdentifier identifier = getIdentifierFromFirmware(firmwareOdDelegate);

		return connectWithMassStorage(firmwareOdDelegate, identifier, timeOutInMs);
	}

	public BootloaderDelegateMassStorage connectWithMassStorage(final OdDelegate firmwareOdDelegate)
			throws JctResourceException, JctProtocolException {

		return connectWithMassStorage(firmwareOdDelegate, CONNECT_TIMEOUT_MS);
	}

	/**
	 * @param firmwareOdDelegate
	 * @return the usable identifier of the device
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	protected DeviceIdentifier getIdentifierFromFirmware(final OdDelegate firmwareOdDelegate)
			throws JctResourceException, JctProtocolException {
		DeviceIdentifier identifier = DeviceIdentifierUtils.fromFirmwareOd(firmwareOdDelegate);
		// If this throws, nothing has been restarted yet, because the restart happens only after
		// this method returns.
		identifier.ensureUsableOrThrow(identifier);
		return identifier;
	}

	public BootloaderDelegateMassStorage waitForMassStorageBootloader(DeviceIdentifier wantedIdentifier,
			long timeoutMs) throws JctResourceException, JctProtocolException {
		log.debug("Wait for Massstorge is in bootloader. Wanted Identifier: " + wantedIdentifier);

		ScannerMassStorage scannerMassStorage = new ScannerMassStorage();
		// Blocks for up to timeoutMs until the scanner reports a root that matches the identifier.
		// The string literal is passed to the scanner unchanged.
		File blRoot = scannerMassStorage.waitForMassStorageRoot(wantedIdentifier, timeoutMs, "BOOTMODE.!!!");

		log.info("Found bootloader for " + wantedIdentifier + " at " + blRoot.getAbsolutePath());

		BootloaderDelegateMassStorage bootloaderDelegate = new BootloaderDelegateMassStorage(blRoot);

		// Runs before the delegate is returned. If it throws, the exception propagates and the
		// caller receives no delegate.
		bootloaderDelegate.performMagicTransaction();
		return bootloaderDelegate;
	}

	/**
	 * @param firmwareOdDelegate
	 * @param identifier
	 * @param timeOutInMs
	 * @return
	 *
	 * @throws JctProtocolException
	 * @throws JctResourceException
	 */
	protected BootloaderDelegateMassStorage connectWithMassStorage(final OdDelegate firmwareOdDelegate,
			DeviceIdentifier identifier, long timeOutInMs) throws JctResourceException, JctProtocolException {
		log.debug("Methode connectWithMassStorage(): " + identifier);

		// The restart goes through the firmware delegate, so it must happen before disposal.
		// Disposing first would leave no channel for sending the restart.
		restartToBootloader(firmwareOdDelegate);

		disposeFirmwareDelegate(firmwareOdDelegate);

		return waitForMassStorageBootloader(identifier, timeOutInMs);
	}

	private void disposeFirmwareDelegate(final OdDelegate firmwareOdDelegate) {
		firmwareOdDelegate.dispose();
	}

	/**
	 * @param firmwareOdDelegate
	 * @throws JctProtocolException
	 * @throws JctResourceException
	 */
	private void restartToBootloader(final OdDelegate firmwareOdDelegate)
			throws JctProtocolException, JctResourceException {
		// The factory picks the restart strategy from the concrete delegate type. In the base
		// implementation this writes the bootloader request and the reboot command, then sleeps,
		// without polling for the device to come back.
		new FirmwareRestartDelegateFactory().create(firmwareOdDelegate).restartToBootloader();
	}

}
