package com.mitatro.jct.ethernet;

import com.mitatro.jct.bootloader.enums.ArpType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctions;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.ArrayUtil;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Represents the system Address Resolution Protocol (ARP) table.
 *
 */
public class ArpTable
{
  private IpHlpAPI ipHlpAPI = new IpHlpAPI();

  /**
   * Default constructor.
   *
   */
  public ArpTable()
  {
    // The check sits in the constructor so no table can exist off Windows. It throws unchecked, so
    // callers need no throws clause.
    if (!Platform.isWindows())
    {
      throw new JctUncheckedException("Bootloader communication via ethernet is only available on the Windows platform.");
    }
  }

  /**
   * Creates an ARP table that uses the given {@link IpHlpAPI} object.
   * 
   * @param ipHlpAPI
   *          The {@link IpHlpAPI} object to use
   *
   */
  ArpTable(IpHlpAPI ipHlpAPI)
  {
    // this() runs the platform check first. Only then is the default IpHlpAPI replaced.
    this();
    this.ipHlpAPI = ipHlpAPI;
  }

  /**
   * Creates an ARP entry on the system.
   *
   * @param arpEntry
   *          ARP entry to create
   *
   * @throws JctResourceException
   *
   *
   */
  public void createAprEntry(ArpEntry arpEntry) throws JctResourceException
  {
    final IpHlpAPI.IpHlpApiLibrary ipHlpApi = ipHlpAPI.getLibrary();

    final IpHlpAPI.IpHlpApiLibrary.MIB_IPNETROW ipNetRow =
        new IpHlpAPI.IpHlpApiLibrary.MIB_IPNETROW();

    ipNetRow.bPhysAddr = arpEntry.getMacAddress().toBytes();
    ipNetRow.dwPhysAddrLen = ipNetRow.bPhysAddr.length;
    // The address bytes are reversed for the IP helper layout; see convertIpAddressToInt.
    ipNetRow.dwAddr = convertIpAddressToInt(arpEntry.getInet4Address());
    ipNetRow.dwType = arpEntry.getArpType().getType();
    ipNetRow.dwIndex = arpEntry.getNetworkIndex();

    final int status = ipHlpApi.CreateIpNetEntry(ipNetRow);

    // 0 means success. 5 and 1168 are the Win32 codes ERROR_ACCESS_DENIED and ERROR_NOT_FOUND.
    if (status == 0)
    {
      return;
    }

    if (status == 5)
    {
      throw new JctResourceException(
          "JCT needs administrator rights to connect to this MAC address.");
    }

    if (status == 1168)
    {
      throw new JctResourceException(
          "The given network adapter index " + arpEntry.getNetworkIndex() + " is probably wrong.");
    }

    throw new JctResourceException("Error while creating ARP entry, got status: " + status);
  }

  /**
   * Retrieves a specific ARP entry from the ARP table by its MAC address. Throws
   * an exception if none or multiple entries are found.
   *
   * @param macAddress
   *          MAC address of the entry
   *
   * @return ARP entry
   *
   * @throws JctResourceException
   *
   *
   */
  public ArpEntry getArpEntryOrThrow(MacAddress macAddress) throws JctResourceException
  {
    final List<ArpEntry> arpEntries = getArpEntries(macAddress);

    // The result must contain exactly one entry; zero and several both throw.
    if (arpEntries.isEmpty())
    {
      throw new JctResourceException("No ARP entry was found for MAC address: " + macAddress);
    }

    if (arpEntries.size() > 1)
    {
      throw new JctResourceException(
          "Multiple ARP entries were found for MAC address: " + macAddress);
    }

    return arpEntries.get(0);
  }

  /**
   * Retrieves specific ARP entries from the ARP table by its MAC address.
   *
   * @param macAddress MAC address of the entries
   *
   * @return ARP entries
   *
   * @throws JctResourceException
   */
  public List<ArpEntry> getArpEntries(MacAddress macAddress)
      throws JctResourceException
  {
    // A null index means only the MAC address filters entries.
    return getArpEntries(macAddress, null);
  }

  /**
   * Retrieves all ARP entries belonging to a specific network interface.
   *
   * @param networkIndex
   *          Index of the network adapter
   *
   * @return ARP entries
   *
   * @throws JctResourceException
   */
  public List<ArpEntry> getArpEntries(int networkIndex)
      throws JctResourceException
  {
    // A null MAC means entries are matched by interface index alone.
    return getArpEntries(null, networkIndex);
  }

  /**
   * Retrieves ARP entries table from Windows IP helper API.
   *
   * @param networkInterfaceIndex Network interface index or null
   * @param macAddress   Match MAC address or null
   *
   * @return ARP entries
   *
   * @throws JctResourceException
   *
   */
  private List<ArpEntry> getArpEntries(MacAddress macAddress, Integer networkInterfaceIndex)
      throws JctResourceException
  {
    final IpHlpAPI.IpHlpApiLibrary ipHlpApi = ipHlpAPI.getLibrary();

    // only for API call:
    final IpHlpAPI.IpHlpApiLibrary.MIB_IPNETTABLE nullspace = new IpHlpAPI.IpHlpApiLibrary.MIB_IPNETTABLE();
    // The first call gets a deliberately small buffer. It must fail with 122 and write the
    // required byte count into pSize.
    final IntByReference pSize = new IntByReference(nullspace.size());

    int status = ipHlpApi.GetIpNetTable(nullspace, pSize, false);
    // 122 = ERROR_INSUFFICIENT_BUFFER
    if (status != 122)
    {
      throw new JctResourceException("Expected error 122 but got "+status);
    }

    // API call with sufficient buffer size:
    final IpHlpAPI.IpHlpApiLibrary.MIB_IPNETTABLE pIpNetTable = new IpHlpAPI.IpHlpApiLibrary.MIB_IPNETTABLE((pSize.getValue()-4)/nullspace.table[0].size());
    // pSize is reset to the size actually allocated, so the second call reports no more than the
    // buffer holds.
    pSize.setValue(pIpNetTable.size());

    status = ipHlpApi.GetIpNetTable(pIpNetTable, pSize, false);
    if (status != 0)
    {
      throw new JctResourceException("Error " + status);
    }

    final List<ArpEntry>result=new ArrayList<>();

    for (IpHlpAPI.IpHlpApiLibrary.MIB_IPNETROW ipNetRow : pIpNetTable.table)
    {
      // Rows of any type other than DYNAMIC or STATIC are skipped.
      if (ipNetRow.dwType == ArpType.DYNAMIC.getType()
          || ipNetRow.dwType == ArpType.STATIC.getType())
      {
        // Only the first 6 bytes of the physical address form the MAC. That fixed length lets
        // MacAddress.fromBytes succeed.
        byte physAddrBytes[] = Arrays.copyOfRange(ipNetRow.bPhysAddr, 0, 6);

        MacAddress entryMacAddress;
        try
        {
          entryMacAddress = MacAddress.fromBytes(physAddrBytes);
        }
        catch (JctProtocolException e)
        {
          // Should never happen because lengths are checked manually
          throw new JctUncheckedException("Exception", e);
        }

        boolean proceed = false;
        // A MAC filter takes precedence over the index. If both are null, no row matches and the
        // result is empty.
        if (macAddress != null)
        {
          proceed = macAddress.equals(entryMacAddress);
        }
        else if (networkInterfaceIndex != null)
        {
          proceed = ipNetRow.dwIndex == networkInterfaceIndex;
        }

        if (proceed)
        {
          byte[] ipv4AddressBytes = new byte[4];

          ArpEntry arpEntry = new ArpEntry();
          int currentInet4Address = ipNetRow.dwAddr;
          ipv4AddressBytes[0] = BootloaderFunctions.getAsByte(currentInet4Address, 0);
          ipv4AddressBytes[1] = BootloaderFunctions.getAsByte(currentInet4Address, 1);
          ipv4AddressBytes[2] = BootloaderFunctions.getAsByte(currentInet4Address, 2);
          ipv4AddressBytes[3] = BootloaderFunctions.getAsByte(currentInet4Address, 3);

          try
          {
            arpEntry.setInet4Address((Inet4Address) Inet4Address.getByAddress(ipv4AddressBytes));
          }
          catch (UnknownHostException e)
          {
            // Should never happen because length is checked manually
            throw new JctUncheckedException("Exception", e);
          }

          arpEntry.setMacAddress(entryMacAddress);
          arpEntry.setNetworkIndex(ipNetRow.dwIndex);
          arpEntry.setArpType(ArpType.fromValue(ipNetRow.dwType));

          result.add(arpEntry);
        }
      }
    }

    return result;
  }

  /**
   * Converts a Inet4Address object into a 32-bit integer number for a given platform.
   * For Windows based platforms (ie. currently the only supported platform for this
   * class) the bytes of the IP address must be swapped in a 32 bit integer.
   * Please refer to Microsoft MIB_IPNETROW documentation
   *
   * @param inet4Address
   *          IP address to convert
   * @return 32-bit integer number
   */
  static int convertIpAddressToInt(final Inet4Address inet4Address)
  {
    final byte[] ipBytes = inet4Address.getAddress();
    ArrayUtils.reverse(ipBytes);
    return ArrayUtil.getAsInt(ipBytes, 0, 4);
  }
}
