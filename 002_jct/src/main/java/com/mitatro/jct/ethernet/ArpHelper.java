package com.mitatro.jct.ethernet;

import com.mitatro.jct.bootloader.enums.ArpType;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.RunAsAdmin;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides methods for the creation of ARP entries.
 *
 */
public class ArpHelper
{

  /**
   * Creating ArpTable throws an unchecked exception off Windows, so ArpHelper cannot be
   * constructed there either.
   */
  private ArpTable arpTable = new ArpTable();

  /**
   * Creates a static ARP entry for the communication with a device, using a
   * free IP address in the subnet of the local network interface.
   *
   * @param localMac local MAC address
   * @param remoteMac remote MAC address
   *
   * @throws JctResourceException  bootloader thrown exception
   * @throws JctProtocolException  bootloader thrown exception
   */
  public void createStaticArpEntry (MacAddress localMac, MacAddress remoteMac)
    throws JctResourceException, JctProtocolException
  {
    // The address is chosen in the local subnet, is not the local address, and has no ARP entry on
    // that interface.
    InetAddress inet4Address = calculateFreeIpAddress(localMac);
    final int networkIndex = getLocalNetworkInterface(localMac).getIndex();

    createStaticArpEntry(networkIndex, inet4Address, remoteMac);

    // Verifies that the entry was created; the returned address is not needed.
    getIpAddressOrThrow(remoteMac);
  }

  /**
   * This function iterates over present ARP entries in the system to create one
   * static entry for the device identified by a given MAC address. An existing ARP
   * entry is preferred over the creation of a new one.
   *
   * @param remoteMac MAC address of the device
   *
   * @throws JctResourceException if bootloader thrown exception or system ARP entry could not be created
   * @throws JctProtocolException  bootloader thrown exception
   *
   *
   */
  public void consolidateArpEntries (MacAddress remoteMac)
      throws JctResourceException, JctProtocolException
  {
    boolean arpExists = false;

    // Check if a static ARP entry already exists
    List<ArpEntry> remoteIpAddresslist = arpTable.getArpEntries(remoteMac);
    // Exactly one static entry is already the desired state, so nothing is changed.
    if ((remoteIpAddresslist.size() == 1)
        && (remoteIpAddresslist.get(0).getArpType() == ArpType.STATIC))
    {
      arpExists = true;
    }
    else
    {
      // If multiple system ARP entries for the MAC address of the device or one
      // dynamic ARP entry exist, make a new static entry
      for (ArpEntry remoteIpAddr : remoteIpAddresslist)
      {
        // When the list is not a single static entry, every static entry is removed so only one
        // rebuilt entry remains.
        if (remoteIpAddr.getArpType() == ArpType.STATIC)
        {
          removeArpEntry(remoteIpAddr);
        }
        else if ((remoteIpAddr.getArpType() == ArpType.DYNAMIC) && !arpExists)
        {
          // Only the first dynamic entry is made static. Its IP address and interface are reused.
          createStaticArpEntry(remoteIpAddr.getNetworkIndex(), remoteIpAddr.getInet4Address(),
              remoteIpAddr.getMacAddress());
          arpExists = true;
        }
      }
    }

    // Reached with an empty list, or with only static entries, which have all been removed by now.
    if (!arpExists)
    {
      throw new JctResourceException(
          "The necessary ARP entry could not be created by the system.");
    }
  }

  /**
   * Wraps failures of the elevated process in the same exception type, adding msg as context.
   */
  private void runAsAdmin(String msg, String program, String... args)
      throws JctResourceException, JctProtocolException
  {
    RunAsAdmin runAsAdmin = new RunAsAdmin();

    try
    {
      runAsAdmin.run(program, args);
    }
    catch (JctResourceException e)
    {
      throw new JctResourceException(msg, e);
    }
    catch (JctProtocolException e)
    {
      throw new JctProtocolException(msg, e);
    }
  }

  private void createStaticArpEntry(int networkIndex, InetAddress inet4Address,
      MacAddress macAddress) throws JctResourceException, JctProtocolException
  {
    final String msg = "Creating static ARP entry";
    final String program = "netsh";
    // With store=active, netsh does not keep the entry across a reboot.
    runAsAdmin(msg,
               program,
               "-c",
               "interface",
               "ipv4",
               "add",
               "neighbors",
               Integer.toString(networkIndex),
               inet4Address.getHostAddress(),
               macAddress.toString(),
               "store=active");
  }

  /**
   * Removes all present ARP entries for a given MAC address.
   *
   * @param remoteMac
   *          MAC address
   *
   * @throws JctResourceException
   * @throws JctProtocolException
   *
   *
   */
  public void removeArpEntries(MacAddress remoteMac)
      throws JctResourceException, JctProtocolException
  {
    List<ArpEntry> remoteIpAddresslist = arpTable.getArpEntries(remoteMac);
    for (ArpEntry remoteIpAddr : remoteIpAddresslist)
    {
      removeArpEntry(remoteIpAddr);
    }
  }

  /**
   * Removes a specific ARP entry.
   *
   * @param arpEntry
   *          ARP entry
   * @throws JctResourceException
   * @throws JctProtocolException
   *
   *
   */
  public void removeArpEntry(ArpEntry arpEntry)
      throws JctResourceException, JctProtocolException
  {
    final String msg = "Removing ARP entry";
    final String program = "netsh";

    // The entry is identified only by interface index and IPv4 address. The MAC is not passed.
    runAsAdmin(msg,
               program,
               "-c",
               "interface",
               "ipv4",
               "delete",
               "neighbors",
               Integer.toString(arpEntry.getNetworkIndex()),
               arpEntry.getInet4Address().getHostAddress());
  }

  /**
   * Check the ARP table for the inet4Address used by given MAC address.
   * Throws an exception if none or multiple addresses are found.
   *
   * @param macAddress
   *          remote MAC address
   * @return IP address of the device containing the MAC address
   * @throws JctResourceException if no IP address could be found
   *
   *
   */
  public Inet4Address getIpAddressOrThrow(MacAddress macAddress) throws JctResourceException
  {
    // Find matching ARP entry
    final List<ArpEntry> arpEntries = arpTable.getArpEntries(macAddress);

    // Collecting into a set counts entries that share one IP as a single address.
    final Set<Inet4Address> ipAddresses =
        arpEntries.stream().map(ArpEntry::getInet4Address).collect(Collectors.toSet());

    if (ipAddresses.size() > 1)
    {
      throw new JctResourceException(
          "More than one IP address found in the ARP table for " + macAddress.toString());
    }

    // This check also rejects an empty list, so the iterator below always has exactly one element.
    if (!arpEntries.stream().anyMatch(e -> e.getArpType() == ArpType.STATIC))
    {
      throw new JctResourceException(
          "No static entry found in the ARP table for " + macAddress.toString());
    }

    return ipAddresses.iterator().next();
  }

  private InetAddress getLocalIpAddress(MacAddress localMacAddress) throws JctResourceException
  {
    final NetworkInterface liSystem = getLocalNetworkInterface(localMacAddress);

    // The first IPv4 address the interface enumerates is used as the local address and as the base
    // for the free-address search.
    final Optional<InetAddress> localAddr = Collections.list(liSystem.getInetAddresses()).stream()
        .filter(a -> a instanceof Inet4Address).findFirst();
    if (!localAddr.isPresent())
    {
      throw new JctResourceException("No local IP address identified by the given MAC address '"
                                     + localMacAddress.toString() + "' could not be found.");
    }

    return localAddr.get();
  }

  private NetworkInterface getLocalNetworkInterface(MacAddress localMacAddress)
      throws JctResourceException
  {
    final Optional<NetworkInterface> liSystemOpt =
        NetworkInterfaces.getByMacAddress(localMacAddress);

    if (!liSystemOpt.isPresent())
    {
      throw new JctResourceException(
          "No local network interface identified by the given MAC address '"
          + localMacAddress.toString() + "' could not be found.");

    }

    return liSystemOpt.get();
  }

  private InetAddress calculateFreeIpAddress(MacAddress localMacAddress)
      throws JctResourceException
  {
    // get information about the network interface from the MAC address
    final ArpTable arpTableTmp = new ArpTable();
    final List<ArpEntry> arpEntriesCurLv =
        arpTableTmp.getArpEntries(getLocalNetworkInterface(localMacAddress).getIndex());

    final InetAddress localInetAddr = getLocalIpAddress(localMacAddress);

    try
    {
      final byte[] iNetAddr = localInetAddr.getAddress();

      // increment last value of the IPv4 address from 2 to 253
      for (int i = 0x02; i <= 0xFD; i++)
      {
        iNetAddr[iNetAddr.length - 1] = (byte)i;

        InetAddress freeInetAddress = InetAddress.getByAddress(iNetAddr);
        for (ArpEntry arpEntry : arpEntriesCurLv)
        {
          if (arpEntry.getInet4Address().equals(freeInetAddress))
          {
            freeInetAddress = null;
            break;
          }
        }
        if (freeInetAddress != null)
        {
          if (localInetAddr.equals(freeInetAddress))
          {
            continue;
          }
          // An address that does not answer is assumed to be free.
          if (!freeInetAddress.isReachable(1000))
          {
            return freeInetAddress;
          }
        }
      }
    }
    catch (IOException e)
    {
      // Covers IOException from either InetAddress.getByAddress or isReachable.
      throw new JctResourceException("The necessary ARP entry could not be "
                                     + "created by the system. Please create the ARP entry yourself.",
                                     e);
    }

    // Reached when every candidate was taken, was the local address, or answered.
    throw new JctResourceException(
        "No free IP address was found in the subnet of the local IP address: "
        + localInetAddr.getHostAddress());
  }

}
