package com.mitatro.jct.iolink;

import com.mitatro.jct.bootloader.BootloaderDelegateOd;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyIoLink;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides all necessary delegate objects for communication with the device through the IoLink Bootloader Od.
 */
public class DelegateProviderIoLink extends
        DelegateProvider<BootloaderDelegateOd, OdDelegateIoLink, ConnectionPropertyIoLink, IoLinkAdapterProxy> {

    /** Logger **/
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void dispose(ConnectionPropertyIoLink connectionPropertyIoLink) {

        // Nothing to free when no proxy is held.
        if (!sharedResourceProxy.isPresent()) {
            return;
        }
        // Failures freeing the adapter are logged, not thrown. The proxy is cleared in finally, so
        // a second dispose does nothing.
        try {
            IoLinkAdapterManager.getInstance().free(sharedResourceProxy.get());
        } catch (Exception e) {
            log.error(e);
        } finally {
            sharedResourceProxy = Optional.empty();
        }
    }

    /**
     * Each call takes a proxy for the configured COM port from the manager singleton and keeps it
     * for dispose. The proxy passed as a parameter is not used.
     */
    @Override
    public Optional<OdDelegateIoLink> createOdDelegate(ConnectionPropertyIoLink connectionPropertyIoLink,
            Optional<IoLinkAdapterProxy> sharedResourceProxy) throws JctResourceException {

        IoLinkAdapterDescriptor ioLinkAdapterDescriptor = new IoLinkAdapterDescriptor(
                connectionPropertyIoLink.getComPort());

        IoLinkParameters ioLinkParameters = new IoLinkParameters("IO-Link Interface");

        IoLinkAdapterManager ioLinkAdapterManager = IoLinkAdapterManager.getInstance();

        IoLinkAdapterProxy iolinkAdapter = ioLinkAdapterManager.use(ioLinkAdapterDescriptor, ioLinkParameters);
        // Kept so that dispose can hand the adapter back to the manager.
        this.sharedResourceProxy = Optional.of(iolinkAdapter);

        return Optional.of(new OdDelegateIoLink(iolinkAdapter));
    }

    @Override
    public Optional<BootloaderDelegateOd> createBootloaderDelegate(Optional<OdDelegateIoLink> odDelegate,
            ConnectionPropertyIoLink connectionPropertyIoLink, Optional<IoLinkAdapterProxy> proxy)
            throws JctResourceException {

        // A bootloader delegate can only be built on top of an OD delegate.
        if (!odDelegate.isPresent()) {
            return Optional.empty();
        }

        // The bootloader runs through the same OD delegate and therefore through the same IO-Link
        // adapter.
        return Optional.of(new BootloaderDelegateOd(new BootloaderFunctionsStandard(), odDelegate.get()));
    }
}
