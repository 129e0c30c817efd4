package com.mitatro.jct.ethernet;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Looks up the machine's network interfaces.
 */
public class NetworkInterfaces
{
  private NetworkInterfaces()
  {
  }

  /**
   * @return the interface that has the given MAC address, or empty
   */
  public static Optional<NetworkInterface> getByMacAddress(MacAddress macAddress) throws JctResourceException
  {
    for (NetworkInterface networkInterface : getAllEthernetAndWifiInterfaces())
    {
      try
      {
        if (MacAddress.fromBytes(networkInterface.getHardwareAddress()).equals(macAddress))
        {
          return Optional.of(networkInterface);
        }
      }
      catch (SocketException | JctProtocolException e)
      {
        // an interface whose address cannot be read is not the one looked for
      }
    }
    return Optional.empty();
  }

  /**
   * @return the interfaces that are no loopback and have a 6-byte (Ethernet or Wi-Fi) address
   */
  public static List<NetworkInterface> getAllEthernetAndWifiInterfaces() throws JctResourceException
  {
    final List<NetworkInterface> result = new ArrayList<>();
    try
    {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        final byte[] hardwareAddress = networkInterface.getHardwareAddress();
        if (!networkInterface.isLoopback() && hardwareAddress != null && hardwareAddress.length == 6)
        {
          result.add(networkInterface);
        }
      }
    }
    catch (SocketException e)
    {
      throw new JctResourceException("The network interfaces could not be listed.", e);
    }
    return result;
  }
}
