/*
 * Holds the single ProfinetAdapterManager, which the shared-resource base class uses in two ways.
 * It turns a descriptor into a ProfinetAdapter through createNewConcreteObject, and it wraps
 * adapters in proxies made by the ProfinetAdapterProxy constructor reference.
 * DelegateProviderProfinet returns those proxies through free.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This is the manager for ProfinetAdapters. No adapters are discovered yet, so the list of
 * descriptors is always empty.
 *
 */
public class ProfinetAdapterManager
                extends
                    SharedResourceManager<ProfinetAdapter, ProfinetAdapterProxy, ProfinetAdapterDescriptor, ProfinetParameters> {

    /**
     * Created eagerly at class load with the proxy constructor as the factory; the private
     * constructor keeps this the only instance.
     */
    private static final ProfinetAdapterManager INSTANCE =
                    new ProfinetAdapterManager(ProfinetAdapterProxy::new);
    protected final Log logger = LogFactory.getLog(this.getClass());

    /**
     * @return the instance/singleton of this class
     */
    public static ProfinetAdapterManager getInstance() {
        return INSTANCE;
    }

    private ProfinetAdapterManager(
                    SharedResourceProxyFactory<ProfinetAdapterProxy, ProfinetAdapter, ProfinetAdapterDescriptor, ProfinetParameters> proxyFactory) {
        super(proxyFactory);
    }

    @Override
    protected ProfinetAdapter createNewConcreteObject(ProfinetAdapterDescriptor descriptor)
                    throws JctResourceException {
        // Only builds the adapter, which stays closed until open is called on it.
        return new ProfinetAdapter(descriptor);
    }

    @Override
    public List<ProfinetAdapterDescriptor> getAllDescriptors() throws JctResourceException {
        // A new list on each call, so a caller that changes it does not affect later results.
        List<ProfinetAdapterDescriptor> descriptors = new ArrayList<>();
        return descriptors;
    }
}
