/*
 * Presents PEAK USB channels as shared CAN adapters. enumerateDevices lists the TPCANHandle
 * constants the PEAK library classifies as USB hardware, and convertDescriptor wraps a handle in a
 * descriptor whose display name is the handle's name. The inherited SharedResourceManager logic
 * calls createNewConcreteObject to build a PeakAdapter for a descriptor and hands out
 * CanAdapterProxy objects made by the factory given to the constructor. getInstance() returns one
 * shared manager.
 */
package com.mitatro.jct.peak;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanAdapterProxy;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import peak.can.basic.TPCANHandle;

public class PeakAdapterManager extends SharedResourceManager<CanAdapter, CanAdapterProxy, CanAdapterDescriptor, CanParameters> {

    public PeakAdapterManager(SharedResourceProxyFactory<CanAdapterProxy, CanAdapter, CanAdapterDescriptor, CanParameters> proxyFactory) {
        super(proxyFactory);
    }

    /**
     * The proxy factory wraps each concrete adapter, with its descriptor and parameters, in a
     * CanAdapterProxy.
     */
    private static final PeakAdapterManager INSTANCE = new PeakAdapterManager((concreteObject, descriptor, parameters) -> new CanAdapterProxy(concreteObject, descriptor, parameters));

    @Override
    public List<CanAdapterDescriptor> getAllDescriptors() throws JctResourceException {
        return enumerateDevices().stream().map(tpCanHandle ->convertDescriptor(tpCanHandle)).collect(Collectors.toList());
    }

    @Override
    protected CanAdapter createNewConcreteObject(CanAdapterDescriptor descriptor) throws JctResourceException {
        for (TPCANHandle tpCanHandle : enumerateDevices()){
           // Matching is by name, so a descriptor succeeds only if its display name equals the
           // name of an enumerated USB handle; the adapter gets a freshly converted descriptor,
           // not the caller's.
           if(tpCanHandle.name().equals(descriptor.getDisplayName())) {
               return new PeakAdapter(convertDescriptor(tpCanHandle));
           }
        }
        throw new JctResourceException("No matching adapter found: "+descriptor.toString());
    }


    public static PeakAdapterManager getInstance() {
        return INSTANCE;
    }

    public CanAdapterProxy useAdapterWithSerial(String serial, CanParameters canParameters) throws JctResourceException {
        List<TPCANHandle> tpCanHandles = enumerateDevices();
        for(TPCANHandle tpCanHandle: tpCanHandles){
            // The serial string is compared with the handle constant's name, so only a value equal
            // to an enumerated handle name is found.
            if (serial.equals(tpCanHandle.name())){
                return use(convertDescriptor(tpCanHandle),canParameters);
            }
        }
        throw new JctResourceException("No PEAK adapter found with serial: "+serial) ;
    }

    private CanAdapterDescriptor convertDescriptor(TPCANHandle pcanUsbBus){
        // An anonymous subclass whose display name is the handle's enum name, which is what
        // createNewConcreteObject matches against.
        return new CanAdapterDescriptor(pcanUsbBus){
            @Override
            public String getDisplayName() {
                return pcanUsbBus.name();
            }
        };
    }
    private List<TPCANHandle> enumerateDevices() throws JctResourceException {
        try {
            // Touching the singleton runs its static initialization; if that fails, the manager
            // reports no devices instead of throwing.
            PcanBasicSingleton.getInstance();
        } catch(ExceptionInInitializerError e) {
            return Collections.emptyList();
        }

        List<TPCANHandle> canAdapterDescriptors = new ArrayList<>();
        // The list comes from the library's handle constants, filtered to those isPCANUSBHardware
        // accepts.
        for(TPCANHandle tpcanHandle : TPCANHandle.values()){
            if (TPCANHandle.isPCANUSBHardware(tpcanHandle)){
                canAdapterDescriptors.add(tpcanHandle);
            }
        }
        return canAdapterDescriptors;
    }
}
