/*
 * Builds a Modbus TCP object-dictionary delegate to the configured IP address and an Ethernet
 * bootloader delegate addressed by the remote MAC. createOdDelegate reads the MAC from the
 * firmware and stores it on the connection property, where createBootloaderDelegate and dispose
 * pick it up, so on firmware connections the object-dictionary delegate is created first.
 * Bootloader setup consolidates or creates ARP entries for that MAC, and dispose removes them for
 * connections that are not firmware connections. No shared resource is opened.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateEthernet;
import com.mitatro.jct.ethernet.ArpHelper;
import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.OdDelegateModbusTcp;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.ConnectionPropertyEthernet;
import com.mitatro.jct.sharedresource.SharedResourceDummy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderModbusTcp
    extends DelegateProvider<
        BootloaderDelegateEthernet,
        OdDelegateModbusTcp,
        ConnectionPropertyEthernet,
        SharedResourceDummy> {

  private static final int DRIVE_CATALOGUE_NUMBER = 0x6503;
  private static final int DRIVE_CATALOGUE_NUMBER__DRIVE_CATALOGUE_NUMBER = 0;
  private static final int MAC_ADDRESS = 0x200F;
  private static final int MAC_ADDRESS_MAC_ADDRESS = 0;

  private final Log log = LogFactory.getLog(getClass());

  @Override
  public Optional<OdDelegateModbusTcp> createOdDelegate(
      ConnectionPropertyEthernet propertyEthernet, Optional<SharedResourceDummy> resourceProxy) {
    // Without an IP address the result is empty. Only firmware connections log a warning about
    // this.
    if (propertyEthernet.getInetAddress() != null) {
      Optional<OdDelegateModbusTcp> odDelegate =
          Optional.of(new OdDelegateModbusTcp(propertyEthernet.getInetAddress()));
      // If neither register yields a parsable MAC, remoteMac keeps whatever the caller set.
      readMacAddressFromFirmware(odDelegate.get())
          .ifPresent(macAddress -> propertyEthernet.setRemoteMac(macAddress));
      return odDelegate;
    } else if (propertyEthernet.getConnectionType() == ConnectionType.FIRMWARE) {
      log.warn("A firmware connect to a controller is only possible if you provide a proper IP address.");
    }
    return Optional.empty();
  }

  @Override
  public Optional<BootloaderDelegateEthernet> createBootloaderDelegate(
      Optional<OdDelegateModbusTcp> odDelegate,
      ConnectionPropertyEthernet property,
      Optional<SharedResourceDummy> resourceProxy) {
    return loadDelegateForEthernet(property.getRemoteMac(), property.getNetworkInterface());
  }

  @Override
  public void dispose(ConnectionPropertyEthernet connectionProperty) {
    if (connectionProperty == null) {
      return;
    }
    // Firmware connections leave the ARP table untouched on dispose.
    if (connectionProperty.getConnectionType() == ConnectionType.FIRMWARE) {
      return;
    }
    MacAddress remoteMac = connectionProperty.getRemoteMac();
    disposeArpEntry(remoteMac);
  }

  // PRIVATES

  private void disposeArpEntry(MacAddress macAddress) {
    if (macAddress == null) {
      return;
    }
    try {
      // Errors are only logged, so dispose does not throw because of ARP problems.
      new ArpHelper().removeArpEntries(macAddress);
    } catch (JctResourceException | JctProtocolException e) {
      log.error(e);
    }
  }

  /**
   * If the constructor or consolidation throws, a static ARP entry from the local interface MAC to
   * the remote MAC is created. The delegate is not rebuilt afterwards. If the constructor threw,
   * the result is empty even when the entry was created. If only consolidation threw, the delegate
   * already built is returned. When creating the entry throws, the result is empty.
   */
  private Optional<BootloaderDelegateEthernet> loadDelegateForEthernet(
      MacAddress remoteMac, NetworkInterface networkInterface) {
    BootloaderDelegateEthernet bootloaderDelegate = null;

    try {
      bootloaderDelegate = new BootloaderDelegateEthernet(remoteMac);
      // consolidate arp entries
      new ArpHelper().consolidateArpEntries(remoteMac);
    } catch (JctResourceException | JctProtocolException e) {
      // Off to create one..
      try {
        MacAddress localMac = MacAddress.fromBytes(networkInterface.getHardwareAddress());
        new ArpHelper().createStaticArpEntry(localMac, remoteMac);
      } catch (JctResourceException | JctProtocolException | SocketException e1) {
        log.error(
            "No connection to the remote MAC address possible because of the ARP table. "
                + "Please set the ARP entry manually.",
            e1);
        bootloaderDelegate = null;
      }
    }

    // both not possible, would give us a nullpointer
    return Optional.ofNullable(bootloaderDelegate);
  }

  private Optional<MacAddress> readMacAddressFromFirmware(OdDelegate odDelegate) {
    // odDelegate is new, so set the dynamic data type provider before reading
    odDelegate.setDataTypeProvider(new DataTypeProviderDynamic(odDelegate));
    // Both reads always run, because orElse takes an already evaluated value. The 0x200F string is
    // preferred, then the 0x6503 string, and otherwise an empty string is used.
    String macAddress =
        readMacAddressFromRegler4(odDelegate).orElse(readMacAddressFromRegler3(odDelegate).orElse(""));
    return getMacAddress(macAddress);
  }

  private Optional<MacAddress> getMacAddress(String macAddress) {
    // Empty means both reads failed. A string that MacAddress.fromString rejects is logged and
    // also yields no MAC.
    if (macAddress.isEmpty()) {
      return Optional.empty();
    }
    try {
      return Optional.of(MacAddress.fromString(macAddress));
    } catch (JctProtocolException e) {
      log.error(e);
    }
    return Optional.empty();
  }

  private Optional<String> readMacAddressFromRegler3(OdDelegate odDelegate) {
    try {
      return Optional.of(
          odDelegate.readString(
              new OdAddress(DRIVE_CATALOGUE_NUMBER, DRIVE_CATALOGUE_NUMBER__DRIVE_CATALOGUE_NUMBER)));
    } catch (JctProtocolException | JctResourceException e) {
      log.error(e);
    }
    return Optional.empty();
  }

  private Optional<String> readMacAddressFromRegler4(OdDelegate odDelegate) {
    try {
      return Optional.of(
          odDelegate.readString(new OdAddress(MAC_ADDRESS, MAC_ADDRESS_MAC_ADDRESS)));
    } catch (JctProtocolException | JctResourceException e) {
      // Logged only as a warning, since the 0x6503 read serves as the fallback.
      log.warn("Unable to read 0x200F. Assuming an older FW is being used.", e);
    }
    return Optional.empty();
  }
}
