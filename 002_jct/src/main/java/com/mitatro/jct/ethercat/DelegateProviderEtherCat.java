/*
 * Connects the generic delegate provider to one EtherCAT network adapter. openSharedResource gets
 * a proxy for the chosen network interface from the EtherCatAdapterManager singleton, keeps it in
 * the inherited sharedResourceProxy field and checks the device ids seen on the bus. The OD and
 * bootloader delegates are then built over that proxy. dispose() returns the proxy to the manager
 * and clears the field, so the next open acquires a new one.
 */
package com.mitatro.jct.ethercat;

import com.mitatro.jct.bootloader.BootloaderDelegateEtherCat;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyEtherCat;

import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderEtherCat extends DelegateProvider<BootloaderDelegateEtherCat, OdDelegateEtherCat, ConnectionPropertyEtherCat, EtherCatAdapterProxy> {

	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<EtherCatAdapterProxy> openSharedResource(ConnectionPropertyEtherCat propertyEtherCat) throws JctResourceException, JctProtocolException {
		// A proxy kept from an earlier call is returned as it is, so the device checks below run
		// only on the first open after a dispose().
		if (sharedResourceProxy.isPresent()) {
			return sharedResourceProxy;
		}

		String pcapName = PcapNames.fromNetworkInterface(propertyEtherCat.getNetworkInterface());

		String displayName = propertyEtherCat.getNetworkInterface().getName();

		// The proxy is stored before the device checks; when a check throws it is released
		// through dispose() before the exception is passed on.
		sharedResourceProxy = getEtherCatAdapterProxy(pcapName, displayName);

		try {
		List<Integer> etherCatDeviceIds = sharedResourceProxy.get().getDeviceIds();
		if (etherCatDeviceIds.isEmpty()) {
			throw new JctProtocolException("No EtherCAT device found on the selected network");
		}
		// The order of the checks decides the message: with ids [1, 2, 3] and device id 5 this
		// throws "not found", and the count limit is reached only when the requested id is in the
		// list.
		if (!etherCatDeviceIds.contains(propertyEtherCat.getDeviceId()))
			throw new JctProtocolException("Device Id " + propertyEtherCat.getDeviceId() + " not found on the selected network");
		if (etherCatDeviceIds.size() > 10) {
			throw new JctProtocolException("More than 10 EtherCAT devices found on selected network. Maximum 10 supported");
		}
		} catch (JctProtocolException e) {
			// Only JctProtocolException triggers the release; dispose() empties the field, so no
			// proxy stays held when the exception reaches the caller.
			dispose(propertyEtherCat);
			throw e;
		}
		return sharedResourceProxy;
	}

	@Override
	public Optional<OdDelegateEtherCat> createOdDelegate(ConnectionPropertyEtherCat propertyEtherCat, Optional<EtherCatAdapterProxy> etherCatAdapter) {
		if (!etherCatAdapter.isPresent()) {
			return Optional.empty();
		}

		return Optional.of(new OdDelegateEtherCat(propertyEtherCat.getDeviceId(), etherCatAdapter.get()));
	}

	@Override
	public Optional<BootloaderDelegateEtherCat> createBootloaderDelegate(Optional<OdDelegateEtherCat> odDelegate, ConnectionPropertyEtherCat propertyEtherCat,
			Optional<EtherCatAdapterProxy> etherCatAdapter) throws JctResourceException {
		if (!etherCatAdapter.isPresent()) {
			return Optional.empty();
		}

		return Optional
		        .of(new BootloaderDelegateEtherCat(propertyEtherCat.getDeviceId(), new BootloaderFunctionsStandard(), etherCatAdapter.get()));
	}

	@Override
	public void activateFirmware(Optional<OdDelegateEtherCat> odDelegate, ConnectionPropertyEtherCat property, Optional<EtherCatAdapterProxy> etherCatAdapter)
	        throws JctResourceException {
		setDynamicDataProvider(odDelegate);

		if (etherCatAdapter.isPresent()) {
			etherCatAdapter.get().startBusToOperational();
		}
	}

	@Override
	public void restartToBootloader(Optional<OdDelegateEtherCat> odDelegate, ConnectionPropertyEtherCat propertyEtherCat, Optional<EtherCatAdapterProxy> etherCatAdapter) {
		if (etherCatAdapter.isPresent()) {
			etherCatAdapter.get().startBusToBoot();
		}
	}

	@Override
	public void dispose(ConnectionPropertyEtherCat connectionPropertyEtherCat) {
		if (!sharedResourceProxy.isPresent()) {
			return;
		}

		try {
			// Errors from freeing are only logged, and the finally block clears the field in every
			// case, so dispose() never throws and a second call returns at once.
			EtherCatAdapterManager.getInstance().free(sharedResourceProxy.get());
		} catch (JctResourceException e) {
			log.error(e);
		} finally {
			sharedResourceProxy = Optional.empty();
		}
	}

	private Optional<EtherCatAdapterProxy> getEtherCatAdapterProxy(String pcapName, String displayName) throws JctResourceException {

		// Descriptors compare by pcap name only, so repeated calls for the same interface ask the
		// manager for an equal descriptor; the parameters are built from false and the pcap name.
		return Optional.of(
		        EtherCatAdapterManager.getInstance().use(new EtherCatAdapterDescriptor(pcapName, displayName), new EtherCatParameters(false, pcapName)));
	}
}
