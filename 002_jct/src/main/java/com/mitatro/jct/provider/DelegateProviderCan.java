/*
 * Opens a CAN adapter through the adapter manager, selected by the adapter serial and the bitrate
 * from the connection property. It builds the object-dictionary and bootloader delegates on that
 * adapter for the configured node id. The adapter is cached in the inherited sharedResourceProxy:
 * repeated opens return it unchanged, and dispose frees it and clears the cache.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateCan;
import com.mitatro.jct.can.CanAdapterProxy;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.OdDelegateCan;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ixxat.IxxatAdapterManager;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderCan
    extends DelegateProvider<
        BootloaderDelegateCan, OdDelegateCan, ConnectionPropertyCan, CanAdapterProxy> {

  private final Log log = LogFactory.getLog(getClass());

  @Override
  public Optional<CanAdapterProxy> openSharedResource(ConnectionPropertyCan propertyCan)
      throws JctResourceException {
    // A cached adapter is reused even if the property now names a different serial or bitrate.
    if (sharedResourceProxy.isPresent()) {
      return sharedResourceProxy;
    }
    sharedResourceProxy =
        Optional.of(
            IxxatAdapterManager.getInstance()
                .useAdapterWithSerial(
                    propertyCan.getIxxatAdapterId(), new CanParameters(propertyCan.getBitrate())));
    return sharedResourceProxy;
  }

  @Override
  public Optional<OdDelegateCan> createOdDelegate(
      ConnectionPropertyCan propertyCan, Optional<CanAdapterProxy> adapterProxy) {
    // Optional.get throws when no adapter is passed, so openSharedResource must succeed before
    // this call.
    return Optional.of(new OdDelegateCan(adapterProxy.get(), propertyCan.getNodeId()));
  }

  @Override
  public Optional<BootloaderDelegateCan> createBootloaderDelegate(
      Optional<OdDelegateCan> odDelegate,
      ConnectionPropertyCan propertyCan,
      Optional<CanAdapterProxy> adapterProxy) {
    return Optional.of(new BootloaderDelegateCan(adapterProxy.get(), propertyCan.getNodeId()));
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
      // Clearing in finally lets a later open get a new adapter even when free threw.
      sharedResourceProxy = Optional.empty();
    }
  }
}
