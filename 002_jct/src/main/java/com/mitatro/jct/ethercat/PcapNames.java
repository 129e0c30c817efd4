package com.mitatro.jct.ethercat;

import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.ethernet.NetworkInterfaces;
import com.mitatro.jct.ethernet.WindowsUtils;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.OperatingSystem;

import java.net.NetworkInterface;
import java.util.Optional;

/**
 * Helpers to convert names internally used in <a
 * href="https://www.winpcap.org/">WinPcap</a> to various other forms.
 */
public class PcapNames
{

  /**
   * @param networkInterface Network interface
   * @return the WinPcap compatible name of the given network interface
   */
  public static String fromNetworkInterface(NetworkInterface networkInterface)
  {
    // Throws on any platform other than Windows before the native name lookup runs.
    OperatingSystem.checkWindowsOrThrow();

    final String deviceName = WindowsUtils.getWszName(networkInterface.getIndex());
    // The GUID is taken from the Windows device name of the interface at this index.
    final String guid = WindowsUtils.extractGuid(deviceName);
    return fromGuid(guid);
  }

  /**
   * @param mac MAC address to look up
   * @return the WinPcap compatible name of the network interface that has the
   *         given MAC address assigned, or empty if no such interface was found
   * @throws JctResourceException
   * @throws JctProtocolException if the given MAC address is malformed
   */
  public static Optional<String> fromMac(String mac) throws JctResourceException, JctProtocolException
  {
    // A malformed MAC string throws here, before any interface lookup.
    final Optional<NetworkInterface> networkInterfaceOpt =
        NetworkInterfaces.getByMacAddress(MacAddress.fromString(mac));

    // An unknown MAC yields empty rather than an exception. A found interface can still throw off
    // Windows.
    if (!networkInterfaceOpt.isPresent()) {
      return Optional.empty();
    }

    return Optional.of(fromNetworkInterface(networkInterfaceOpt.get()));
  }

  /**
   * @param guid GUID to convert
   * @return the WinPcap compatible name of the network interface that has the
   *         given GUID
   */
  public static String fromGuid(String guid)
  {
    OperatingSystem.checkWindowsOrThrow();

    // A GUID g becomes the string \Device\NPF_ followed by g.
    return "\\Device\\NPF_" + guid;
  }

  /**
   * Throwing keeps the class uninstantiable even through reflection.
   */
  private PcapNames() { throw new AssertionError("Utility class"); }
}
