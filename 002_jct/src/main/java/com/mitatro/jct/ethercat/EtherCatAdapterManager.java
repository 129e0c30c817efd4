/*
 * Keeps a single shared manager for EtherCAT adapters, with EtherCatAdapterProxy::new as the proxy
 * factory given to the generic SharedResourceManager. Descriptors are listed from the network
 * interfaces that an EtherCatBus reports, and each descriptor yields a new, closed
 * EtherCatAdapter.
 */
package com.mitatro.jct.ethercat;

import com.ethercat.LibraryLoader;
import com.ethercat.lib.EtherCATLib;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * SharedResourceManager for EtherCAT adapters
 *
 */
public class EtherCatAdapterManager
        extends SharedResourceManager<EtherCatAdapter, EtherCatAdapterProxy, EtherCatAdapterDescriptor, EtherCatParameters> {

	/**
	 * Created eagerly when the class loads, so every caller of getInstance() shares the same
	 * manager.
	 */
	private static final EtherCatAdapterManager INSTANCE = new EtherCatAdapterManager(EtherCatAdapterProxy::new);

	/**
	 * @return a singleton instance of this class
	 */
	public static EtherCatAdapterManager getInstance() {
		return INSTANCE;
	}

	private EtherCatAdapterManager(SharedResourceProxyFactory<EtherCatAdapterProxy, EtherCatAdapter, EtherCatAdapterDescriptor, EtherCatParameters> proxyFactory) {
		super(proxyFactory);
	}

	@Override
	public List<EtherCatAdapterDescriptor> getAllDescriptors() throws JctResourceException {
		final List<EtherCatAdapterDescriptor> list = new ArrayList<>();
		// Each entry becomes a descriptor with the key as pcap name and the value as display name;
		// an empty map gives an empty list.
		final Map<String, String> networkInterfaces = getOrCreateEtherCatBus().getNetworkInterfaces();
		for (Map.Entry<String, String> entry : networkInterfaces.entrySet()) {
			final EtherCatAdapterDescriptor descriptor = new EtherCatAdapterDescriptor(entry.getKey(), entry.getValue());
			list.add(descriptor);
		}
		return list;
	}

	private EtherCatBus getOrCreateEtherCatBus() throws JctResourceException {
		// Builds a new bus, and loads the library again, on every call rather than keeping one.
		return new EtherCatBus(getOrCreateEtherLib());
	}

	private EtherCATLib getOrCreateEtherLib() throws JctResourceException {

		EtherCATLib etherCATLib = null;

		try {
			etherCATLib = new LibraryLoader().initializedOrThrow();
		} catch (IOException e) {
			throw new JctResourceException("Unable to initiate the EtherCAT driver (EtherCATLib.dll).", e);
		}

		return etherCATLib;
	}

	@Override
	protected EtherCatAdapter createNewConcreteObject(EtherCatAdapterDescriptor descriptor) throws JctResourceException {
		// The adapter returned here is not yet open; open() must succeed before any guarded
		// operation.
		return new EtherCatAdapter(descriptor);
	}
}
