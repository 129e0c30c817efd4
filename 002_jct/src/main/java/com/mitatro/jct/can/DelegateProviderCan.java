/*
 * Builds the object-dictionary and bootloader delegates for CAN connections from an already opened
 * adapter proxy and the connection's node id, and returns empty whenever no proxy is present.
 */
package com.mitatro.jct.can;

import com.mitatro.jct.bootloader.BootloaderDelegateCan;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;

import java.util.Optional;

/**
 * Common functionalities for all kind of can providers.
 */
public abstract class DelegateProviderCan
		extends DelegateProvider<BootloaderDelegateCan, OdDelegateCan, ConnectionPropertyCan, CanAdapterProxy> {

	@Override
	public Optional<OdDelegateCan> createOdDelegate(ConnectionPropertyCan propertyCan,
			Optional<CanAdapterProxy> adapterProxy) {
		if (!adapterProxy.isPresent()) {
			return Optional.empty();
		}
		return Optional.of(new OdDelegateCan(adapterProxy.get(), propertyCan.getNodeId()));
	}

	@Override
	public Optional<BootloaderDelegateCan> createBootloaderDelegate(Optional<OdDelegateCan> odDelegate,
			ConnectionPropertyCan propertyCan, Optional<CanAdapterProxy> adapterProxy) {
		if (!adapterProxy.isPresent()) {
			return Optional.empty();
		}
		// The odDelegate argument is not used; the bootloader delegate talks to the adapter proxy
		// directly, and each call creates a new delegate.
		return Optional.of(new BootloaderDelegateCan(adapterProxy.get(), propertyCan.getNodeId()));
	}

}
