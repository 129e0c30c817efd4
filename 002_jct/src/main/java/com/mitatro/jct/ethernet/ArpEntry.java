package com.mitatro.jct.ethernet;

import com.mitatro.jct.bootloader.enums.ArpType;
import com.mitatro.jct.exceptions.JctProtocolException;

import java.net.Inet4Address;

/**
 * Represents one row of the system Address Resolution Protocol (ARP) table.
 *
 */
public class ArpEntry
{
  private MacAddress macAddress;

  /**
   * New entries count as STATIC until a type is set.
   */
  private ArpType arpType = ArpType.STATIC;

  /**
   * Stays null until set. Callers such as removeArpEntry dereference it.
   */
  private Inet4Address inet4Address;

  /**
   * The interface index used for netsh and the IP helper table. It is 0 until set.
   */
  private int networkIndex;

  /**
   * @return the ARP type
   */
  public ArpType getArpType()
  {
    return arpType;
  }

  /**
   * @return the IPv4 address
   */
  public Inet4Address getInet4Address()
  {
    return inet4Address;
  }

  /**
   * @return the MAC address
   */
  public MacAddress getMacAddress()
  {
    return macAddress;
  }

  /**
   * @return the network index
   */
  public int getNetworkIndex()
  {
    return networkIndex;
  }

  /**
   * @param arpType
   *          the ARP type to set
   */
  public void setArpType(ArpType arpType)
  {
    this.arpType = arpType;
  }

  /**
   * @param inet4Address
   *          the inet4Address to set
   */
  public void setInet4Address(Inet4Address inet4Address)
  {
    this.inet4Address = inet4Address;
  }

  /**
   * @param macAddress
   *          MAC address
   */
  public void setMacAddress(MacAddress macAddress)
  {
    this.macAddress = macAddress;
  }

  /**
   * @param networkIndex
   *          the network index to set
   */
  public void setNetworkIndex(int networkIndex)
  {
    this.networkIndex = networkIndex;
  }

  /**
   * @param macAddress MAC address as a hex string with delimiters
   * @throws JctProtocolException if MAC address is malformed
   */
  public void setMacAddress(String macAddress) throws JctProtocolException
  {
    // Parsing happens first, so a malformed string throws and leaves the stored MAC unchanged.
    setMacAddress(MacAddress.fromString(macAddress));
  }

}
