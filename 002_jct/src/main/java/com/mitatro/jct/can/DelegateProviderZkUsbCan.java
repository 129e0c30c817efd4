/*
 * Opens a CAN adapter through the ZkUsbCanAdapterManager singleton and builds the
 * object-dictionary and bootloader delegates on the MitatroAdapterProxy it returns.
 * openSharedResource caches that proxy in sharedResourceProxy, which both factory methods read.
 * openSharedResource must therefore run first on the same provider, or the factories return empty.
 * dispose frees the proxy through the manager and empties the cache.
 */
package com.mitatro.jct.can;

import com.mitatro.jct.bootloader.BootloaderDelegateMitatroAdapter;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;
import com.mitatro.jct.zkusb.MitatroAdapterProxy;
import com.mitatro.jct.zkusb.OdDelegateMitatroAdapter;
import com.mitatro.jct.zkusb.ZkUsbCanAdapterManager;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ZkUsb provider. Ensures that there is only one object per CAN adapter. 
 */
public class DelegateProviderZkUsbCan
		extends DelegateProvider<BootloaderDelegateMitatroAdapter, OdDelegateMitatroAdapter, ConnectionPropertyCan, MitatroAdapterProxy> {

	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<MitatroAdapterProxy> openSharedResource(ConnectionPropertyCan propertyCan)
			throws JctResourceException {

		// A second open returns the cached proxy without contacting the manager, so the bit rate
		// passed on the first call stays in effect.
		if (sharedResourceProxy.isPresent()) {
			return sharedResourceProxy;
		}

		sharedResourceProxy = Optional
				.of(ZkUsbCanAdapterManager.getInstance().useAdapterWithSerial(propertyCan.getAdapterId(),
						new CanParameters(propertyCan.getBitrate())));

		return sharedResourceProxy;
	}

	@Override
	public void dispose(ConnectionPropertyCan propertyCan) {
		if (!sharedResourceProxy.isPresent()) {
			return;
		}

		try {
			ZkUsbCanAdapterManager.getInstance().free(sharedResourceProxy.get());
		} catch (Exception e) {
			log.error(e);
		} finally {
			sharedResourceProxy = Optional.empty();
		}
	}

	/**
	 * Both factories are overridden here because this provider extends DelegateProvider directly,
	 * with MitatroAdapterProxy instead of CanAdapterProxy.
	 */
	@Override
	public Optional<OdDelegateMitatroAdapter> createOdDelegate(ConnectionPropertyCan propertyCan,
			Optional<MitatroAdapterProxy> resourceProxy) throws JctResourceException {

		// Checks the provider's own cached proxy; the resourceProxy argument is ignored.
		if (!sharedResourceProxy.isPresent()) {
			return Optional.empty();
		}

		return Optional.of(new OdDelegateMitatroAdapter(sharedResourceProxy.get(), propertyCan.getNodeId()));
	}

	@Override
	public Optional<BootloaderDelegateMitatroAdapter> createBootloaderDelegate(
			Optional<OdDelegateMitatroAdapter> odDelegate, ConnectionPropertyCan propertyCan,
			Optional<MitatroAdapterProxy> resourceProxy) throws JctResourceException {

		if (!sharedResourceProxy.isPresent()) {
			return Optional.empty();
		}

		// Like the OD delegate, the bootloader delegate is built on the cached proxy and the node
		// id; odDelegate goes unused.
		return Optional.of(new BootloaderDelegateMitatroAdapter(sharedResourceProxy.get(), propertyCan.getNodeId()));
	}

}
