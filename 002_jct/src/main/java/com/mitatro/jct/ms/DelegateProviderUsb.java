/*
 * Supplies mass-storage delegates for a USB connection and builds both the OD delegate and the
 * bootloader delegate from the connection's root directory. ScannerMassStorage.isBootloader on
 * that root decides whether the device is running firmware. Activating firmware throws
 * JctResourceException when the root shows the bootloader. A restart to the bootloader is sent
 * only when an OD delegate is present and the root shows firmware. The shared-resource arguments
 * are never read.
 */
package com.mitatro.jct.ms;

import com.mitatro.jct.bootloader.BootloaderDelegateMassStorage;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyUsb;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;
import com.mitatro.jct.sharedresource.SharedResourceDummy;

import java.io.File;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderUsb
		extends DelegateProvider<BootloaderDelegateMassStorage, OdDelegateMassStorage, ConnectionPropertyUsb, SharedResourceDummy> {
	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<OdDelegateMassStorage> createOdDelegate(ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy) {
		return Optional.of(new OdDelegateMassStorage(propertyUsb.getRoot()));
	}

	@Override
	public Optional<BootloaderDelegateMassStorage>  createBootloaderDelegate(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb,
			Optional<SharedResourceDummy> resourceProxy) throws JctResourceException {
		log.debug("Create bootloader delegate with property USB: " + propertyUsb);
		return Optional.of(new BootloaderDelegateMassStorage(propertyUsb.getRoot()));
	}

	@Override
	public void activateFirmware(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy)
			throws JctResourceException {
		// The dynamic data provider is set before the check, so it stays set even when the check
		// throws.
		setDynamicDataProvider(odDelegate);
		if (!checkMassStorageFirmware(propertyUsb.getRoot())) {
			throw new JctResourceException("Could not connect to firmware");
		}
	}

	@Override
	public void restartToBootloader(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy)
			throws JctResourceException, JctProtocolException {
		if (!odDelegate.isPresent())
			return;
		if (checkMassStorageFirmware(propertyUsb.getRoot())) {
			new FirmwareRestartDelegateFactory().create(odDelegate.get()).restartToBootloader();
		}
	}

	@Override
	public void dispose(ConnectionPropertyUsb connectionPropertyUsb) {
		// Not used
	}

	/**
	 * Returns true when the root is not recognized as the bootloader, the inverse of isBootloader.
	 */
	private boolean checkMassStorageFirmware(File root) throws JctResourceException {
		return !ScannerMassStorage.isBootloader(root);
	}
}
