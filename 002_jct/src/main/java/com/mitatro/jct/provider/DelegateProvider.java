/*
 * Base for field-bus delegate providers, typed by the bootloader delegate, OD delegate, connection
 * property and shared resource proxy. Subclasses must supply the two delegate factories and
 * dispose, while opening a shared resource returns empty unless overridden. The default lifecycle
 * steps probe the firmware by installing a dynamic data type provider and reading OD address
 * 0x6040 sub-index 0. They restart into the bootloader only when that probe succeeds, and put a
 * present bootloader delegate into command mode.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.properties.AbstractConnectionProperty;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DelegateProvider<R extends BootloaderDelegate, T extends OdDelegate, U extends AbstractConnectionProperty, V extends SharedResourceProxy<?,?,?>> {

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Passed by the one-argument createOdDelegate. Nothing in this class assigns it, so it stays
     * empty unless a subclass sets it.
     */
    protected Optional<V> sharedResourceProxy = Optional.empty();

    public Optional<V> openSharedResource(U property) throws JctResourceException, JctProtocolException {
        return Optional.empty();
    }

    public Optional<T> createOdDelegate(U property) throws JctResourceException {
        return createOdDelegate(property, sharedResourceProxy);
    }

    public abstract Optional<T> createOdDelegate(U property, Optional<V> resourceProxy) throws JctResourceException;

    public abstract Optional<R> createBootloaderDelegate(Optional<T> odDelegate, U property, Optional<V> resourceProxy) throws JctResourceException;

    public abstract void dispose(U property);

    public void activateFirmware(Optional<T> odDelegate, U property, Optional<V> resourceProxy) throws JctResourceException {
        // Both an empty OD delegate and a failed probe lead to the exception.
        if (!checkFieldBusFirmware(odDelegate)) {
            throw new JctResourceException("Could not connect to firmware");
        }
    }

    public void restartToBootloader(Optional<T> odDelegate, U property, Optional<V> resourceProxy) throws JctResourceException, JctProtocolException {
        // Without an OD delegate there is nothing to restart. A failed probe below also skips the
        // restart and raises no error.
        if (!odDelegate.isPresent()) {
            return;
        }

        if (checkFieldBusFirmware(odDelegate)) {
            new FirmwareRestartDelegateFactory().create(odDelegate.get()).restartToBootloader();
        }
    }

    public void activateBootloader(Optional<R> bootloaderDelegate) throws JctTimeoutException {
        if (bootloaderDelegate.isPresent()) {
            // Passes 10_000L to activateCommandMode, and a JctTimeoutException from it reaches the
            // caller.
            bootloaderDelegate.get().activateCommandMode(10_000L);
        }
    }

    private boolean checkFieldBusFirmware(Optional<T> odDelegate) {
        if (!odDelegate.isPresent()) {
            return false;
        }

        try {
            // Runs before the probe read, so the read goes through the new dynamic provider, which
            // stays installed after the check.
            setDynamicDataProvider(odDelegate);
            // a successful read shows that the delegate talks to a firmware
            odDelegate.get().readRawNumber(new OdAddress(0x6040, 0));

            return true;
        } catch (JctProtocolException | JctResourceException e) {
            // A failed probe is logged only at debug level and becomes false, not an exception.
            log.debug("Check fielbus firmware: " + e);
            return false;
        }
    }

    /**
     * Protected so subclasses can change how the data type provider is installed before the probe.
     */
    protected void setDynamicDataProvider(Optional<T> odDelegate) {
        odDelegate.ifPresent(delegate -> {
            delegate.setDataTypeProvider(new DataTypeProviderDynamic(delegate));
        });
    }

}
