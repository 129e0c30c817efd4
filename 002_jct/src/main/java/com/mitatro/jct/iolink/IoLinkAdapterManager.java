/*
 * Singleton that supplies IoLinkAdapter objects through the SharedResourceManager base class. The
 * base receives IoLinkAdapterProxy::new as its proxy factory and calls createNewConcreteObject
 * when it needs an adapter for a descriptor. getAllDescriptors lists the serial ports that could
 * hold an adapter.
 */
package com.mitatro.jct.iolink;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPortList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Manager for the IoLink adapter.
 */
public class IoLinkAdapterManager
        extends
        SharedResourceManager<IoLinkAdapter, IoLinkAdapterProxy, IoLinkAdapterDescriptor, IoLinkParameters> {

    /**
     * Created eagerly at class load; with the private constructor, getInstance is the only way to
     * reach the manager.
     */
    private static final IoLinkAdapterManager INSTANCE = new IoLinkAdapterManager(IoLinkAdapterProxy::new);

    protected final Log logger = LogFactory.getLog(this.getClass());

    /**
     * @return the singular instance of the IoLinkAdapterManager
     */
    public static IoLinkAdapterManager getInstance() {
        return INSTANCE;
    }

    private IoLinkAdapterManager(
            SharedResourceProxyFactory<IoLinkAdapterProxy, IoLinkAdapter, IoLinkAdapterDescriptor, IoLinkParameters> proxyFactory) {
        super(proxyFactory);
    }

    @Override
    protected IoLinkAdapter createNewConcreteObject(IoLinkAdapterDescriptor shareableDescriptor)
            throws JctResourceException {
        // The adapter comes back closed; opening it with IoLinkParameters happens later through
        // its open method.
        return new IoLinkAdapter(shareableDescriptor);
    }

    @Override
    public List<IoLinkAdapterDescriptor> getAllDescriptors()
            throws JctResourceException {
        List<IoLinkAdapterDescriptor> descriptors = new ArrayList<>();
        // jSSC lists every serial port present, so a descriptor is made for each port whether or
        // not an IO-Link adapter is attached, and no ports yield an empty list.
        String[] portNames = SerialPortList.getPortNames();
        for (String portName: portNames) {
            descriptors.add(new IoLinkAdapterDescriptor(portName));
        }
        return descriptors;
    }

}
