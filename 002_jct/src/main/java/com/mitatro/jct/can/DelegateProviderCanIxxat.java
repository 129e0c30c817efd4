/*
 * Opens the Ixxat adapter named by the connection's adapter id through the IxxatAdapterManager
 * singleton at the connection's bit rate. The returned proxy is cached so repeated opens reuse it,
 * and it is handed back to the manager on dispose.
 */
package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ixxat.IxxatAdapterManager;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ixxat provider. Ensures that there is only one object per CAN adapter. 
 */
public class DelegateProviderCanIxxat extends DelegateProviderCan {

	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<CanAdapterProxy> openSharedResource(ConnectionPropertyCan propertyCan)
			throws JctResourceException {
		if (sharedResourceProxy.isPresent()) {
			return sharedResourceProxy;
		}

		sharedResourceProxy = Optional.of(IxxatAdapterManager.getInstance().useAdapterWithSerial(
				propertyCan.getAdapterId(), new CanParameters(propertyCan.getBitrate())));

		return sharedResourceProxy;
	}

	@Override
	public void dispose(ConnectionPropertyCan propertyCan) {
		if (!sharedResourceProxy.isPresent()) {
			return;
		}

		try {
			IxxatAdapterManager.getInstance().free(sharedResourceProxy.get());
		} catch (Exception e) {
			log.error(e);
		} finally {
			// Clearing in finally means a failed free still leaves this provider empty, so the
			// next openSharedResource asks the manager again.
			sharedResourceProxy = Optional.empty();
		}
	}
}
