/*
 * Builds the delegates for a USB device that appears as mass storage, using only the device's root
 * folder. No shared resource is held, so the resource arguments are never read and dispose has
 * nothing to release. Whether the firmware or the bootloader is running is decided by scanning the
 * root folder. activateFirmware and restartToBootloader both depend on that scan.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateMassStorage;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ms.OdDelegateMassStorage;
import com.mitatro.jct.ms.ScannerMassStorage;
import com.mitatro.jct.provider.properties.ConnectionPropertyUsb;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;
import com.mitatro.jct.sharedresource.SharedResourceDummy;

import java.io.File;
import java.util.Optional;

/**
 * The Class DelegateProviderUsb creates and stores the necessary delegates for
 * the Usb interface.
 */
public class DelegateProviderUsb extends DelegateProvider<BootloaderDelegateMassStorage, OdDelegateMassStorage, ConnectionPropertyUsb, SharedResourceDummy>
{
	@Override
	public Optional<OdDelegateMassStorage> createOdDelegate(ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy)
	{
		// The OD delegate works directly on the mounted root folder. The dummy resource argument
		// is ignored.
		return Optional.of(new OdDelegateMassStorage(propertyUsb.getRoot()));
	}

	@Override
	public Optional<BootloaderDelegateMassStorage> createBootloaderDelegate(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy) throws JctResourceException
	{
		// The bootloader delegate is also built from the root folder alone, independent of
		// odDelegate.
		return Optional.of(new BootloaderDelegateMassStorage(propertyUsb.getRoot()));
	}

	@Override
	public void activateFirmware(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy) throws JctResourceException
	{
	    // The data provider is set before the check, so it remains set even when the check below
	    // throws.
	    setDynamicDataProvider(odDelegate);
		// If the root still looks like the bootloader, connecting to the firmware has failed.
		if (!checkMassStorageFirmware(propertyUsb.getRoot()))
		{
			throw new JctResourceException("Could not connect to firmware");
		}
	}

	@Override
	public void restartToBootloader(Optional<OdDelegateMassStorage> odDelegate, ConnectionPropertyUsb propertyUsb, Optional<SharedResourceDummy> resourceProxy) throws JctResourceException, JctProtocolException
	{
	    // A restart needs the OD delegate, so without one the method does nothing.
	    if (!odDelegate.isPresent()) {
	        return;
        }
		// If the device is already in the bootloader, no restart is issued.
		if (checkMassStorageFirmware(propertyUsb.getRoot()))
		{
			new FirmwareRestartDelegateFactory().create(odDelegate.get()).restartToBootloader();
		}
	}

	/**
	 * Nothing to release, because no shared resource is acquired for USB.
	 */
	@Override
	public void dispose(ConnectionPropertyUsb connectionPropertyUsb)
	{
	}

	/**
	 * Check the USB mass storage firmware.
	 *
	 * @param root
	 *            The root folder.
	 * @return True, if it is the firmware.
	 * @throws JctResourceException
	 *             If the bootloader could not be checked.
	 */
	private boolean checkMassStorageFirmware(final File root) throws JctResourceException
	{
		// Any root that the scanner does not report as the bootloader counts as firmware.
		return !ScannerMassStorage.isBootloader(root);
	}
}
