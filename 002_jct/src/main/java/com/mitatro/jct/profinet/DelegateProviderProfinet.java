/*
 * Supplies the Profinet delegates that a DelegateProvider hands out: an object-dictionary
 * delegate, a bootloader delegate built on top of it, and the release of the shared adapter proxy.
 * createOdDelegate does not use its arguments and returns a new OdDelegateProfinet.
 * createBootloaderDelegate wraps whatever OD delegate it is given, so it is meant to be fed the
 * result of createOdDelegate. dispose returns the proxy held in the inherited sharedResourceProxy
 * field to the ProfinetAdapterManager singleton.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.bootloader.BootloaderDelegateOd;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyProfinet;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderProfinet
                extends
                    DelegateProvider<BootloaderDelegateOd, OdDelegateProfinet, ConnectionPropertyProfinet, ProfinetAdapterProxy> {

    private final Log log = LogFactory.getLog(this.getClass());

    @Override
    public void dispose(ConnectionPropertyProfinet connectionPropertyProfinet) {
        // With no proxy acquired there is nothing to free, so a second dispose after a successful
        // one returns here.
        if (!sharedResourceProxy.isPresent()) {
            return;
        }
        try {
            ProfinetAdapterManager.getInstance().free(sharedResourceProxy.get());
        } catch (Exception e) {
            // A failing free is only logged, so dispose does not pass that exception on.
            log.error(e);
        } finally {
            // Cleared in finally so the field is emptied even when free throws, and the same proxy
            // is not freed twice.
            sharedResourceProxy = Optional.empty();
        }
    }

    @Override
    public Optional<OdDelegateProfinet> createOdDelegate(ConnectionPropertyProfinet property,
                    Optional<ProfinetAdapterProxy> resourceProxy) throws JctResourceException {
        return Optional.of(new OdDelegateProfinet());
    }

    @Override
    public Optional<BootloaderDelegateOd> createBootloaderDelegate(Optional<OdDelegateProfinet> odDelegate,
                    ConnectionPropertyProfinet property, Optional<ProfinetAdapterProxy> resourceProxy)
                    throws JctResourceException {
        // Without an OD delegate no bootloader delegate can be built, so the empty Optional is
        // passed on.
        if (!odDelegate.isPresent()) {
            return Optional.empty();
        }
        // Pairs the standard bootloader function set with the given OD delegate.
        return Optional
                        .of(new BootloaderDelegateOd(new BootloaderFunctionsStandard(), odDelegate.get()));
    }
}
