/*
 * Opens one EtherCAT network adapter from the property's network interface and builds the
 * object-dictionary and bootloader delegates for the configured device id on it.
 * openSharedResource caches the adapter in the inherited sharedResourceProxy and accepts it only
 * when exactly one device id is reported; dispose frees the adapter and clears the cache.
 * activateFirmware and restartToBootloader switch the bus state on the adapter they are given.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateEtherCat;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.ethercat.EtherCatAdapterDescriptor;
import com.mitatro.jct.ethercat.EtherCatAdapterManager;
import com.mitatro.jct.ethercat.EtherCatAdapterProxy;
import com.mitatro.jct.ethercat.EtherCatParameters;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.ethercat.PcapNames;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.properties.ConnectionPropertyEtherCat;

import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderEtherCat
    extends DelegateProvider<
        BootloaderDelegateEtherCat,
        OdDelegateEtherCat,
        ConnectionPropertyEtherCat,
        EtherCatAdapterProxy> {

  private final Log log = LogFactory.getLog(getClass());

  @Override
  public Optional<EtherCatAdapterProxy> openSharedResource(
      ConnectionPropertyEtherCat propertyEtherCat) throws JctResourceException, JctProtocolException {
    if (sharedResourceProxy.isPresent()) {
      return sharedResourceProxy;
    }
    // The pcap name is derived from the interface and, together with the interface name, forms the
    // descriptor passed to the manager.
    String pcapName = PcapNames.fromNetworkInterface(propertyEtherCat.getNetworkInterface());
    String displayName = propertyEtherCat.getNetworkInterface().getName();

    // Stored before the device count is checked. Either exception below frees it again first, so a
    // later call opens and checks anew.
    sharedResourceProxy = getEtherCatAdapterProxy(pcapName, displayName);
    // Exactly one device is required. With zero or several ids the adapter is freed through
    // dispose and an exception is thrown, so this method returns an adapter only when its target
    // device is unambiguous.
    List<Integer> etherCatDeviceIds = sharedResourceProxy.get().getDeviceIds();
    if (etherCatDeviceIds.isEmpty()) {
      dispose(propertyEtherCat);
      throw new JctProtocolException("No EtherCAT device found on the selected network");
    } else if (etherCatDeviceIds.size() > 1) {
      dispose(propertyEtherCat);
      throw new JctProtocolException("More than one EtherCAT device found on selected network");
    }
    return sharedResourceProxy;
  }

  @Override
  public Optional<OdDelegateEtherCat> createOdDelegate(
      ConnectionPropertyEtherCat propertyEtherCat,
      Optional<EtherCatAdapterProxy> etherCatAdapter) {
    // The adapter Optional must be present; an empty one throws here.
    return Optional.of(
        new OdDelegateEtherCat(propertyEtherCat.getDeviceId(), etherCatAdapter.get()));
  }

  @Override
  public Optional<BootloaderDelegateEtherCat> createBootloaderDelegate(
      Optional<OdDelegateEtherCat> odDelegate,
      ConnectionPropertyEtherCat propertyEtherCat,
      Optional<EtherCatAdapterProxy> etherCatAdapter)
      throws JctResourceException {
    return Optional.of(
        new BootloaderDelegateEtherCat(
            propertyEtherCat.getDeviceId(), new BootloaderFunctionsStandard(), etherCatAdapter.get()));
  }

  @Override
  public void activateFirmware(
      Optional<OdDelegateEtherCat> odDelegate,
      ConnectionPropertyEtherCat property,
      Optional<EtherCatAdapterProxy> etherCatAdapter)
      throws JctResourceException {
    // The data provider is set before the bus goes to operational. An empty adapter skips only the
    // bus change.
    setDynamicDataProvider(odDelegate);
    if (etherCatAdapter.isPresent()) {
      etherCatAdapter.get().startBusToOperational();
    }
  }

  @Override
  public void restartToBootloader(
      Optional<OdDelegateEtherCat> odDelegate,
      ConnectionPropertyEtherCat propertyEtherCat,
      Optional<EtherCatAdapterProxy> etherCatAdapter) {
    // With no adapter nothing happens and no error is reported.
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
      EtherCatAdapterManager.getInstance().free(sharedResourceProxy.get());
    } catch (JctResourceException e) {
      log.error(e);
    } finally {
      // Reset in finally, so a failed free still leaves the provider ready to open again;
      // openSharedResource relies on this after its device-count checks.
      sharedResourceProxy = Optional.empty();
    }
  }

  private Optional<EtherCatAdapterProxy> getEtherCatAdapterProxy(
      String pcapName, String displayName) throws JctResourceException {
    // Every call asks the manager for the adapter anew. Caching happens only in
    // openSharedResource.
    return Optional.of(
        EtherCatAdapterManager.getInstance()
            .use(
                new EtherCatAdapterDescriptor(pcapName, displayName),
                new EtherCatParameters(false, pcapName)));
  }
}
