/*
 * Holds a six-byte hardware address as an immutable value: both factories check their input and
 * keep a private array, toBytes returns a copy, and equality and hash go by content.
 */
package com.mitatro.jct.ethernet;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Arrays;

/**
 * A 6-byte Ethernet MAC address. Parsed from "00:11:22:33:44:55" or "00-11-22-33-44-55" and
 * written in the dash form.
 */
public class MacAddress
{
  private static final int LENGTH = 6;

  private final byte[] bytes;

  private MacAddress(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public static MacAddress fromBytes(byte[] bytes) throws JctProtocolException
  {
    if (bytes == null || bytes.length != LENGTH)
    {
      throw new JctProtocolException("A MAC address needs exactly " + LENGTH + " bytes.");
    }
    // Cloning keeps later changes to the caller's array out of this address.
    return new MacAddress(bytes.clone());
  }

  public static MacAddress fromString(String macAddress) throws JctProtocolException
  {
    // Exactly six hex pairs joined by ':' or '-'; the separators may be mixed, so
    // "00:11-22:33-44:55" passes.
    if (macAddress == null || !macAddress.trim().matches("\\p{XDigit}{2}([:-]\\p{XDigit}{2}){5}"))
    {
      throw new JctProtocolException("Malformed MAC address: " + macAddress);
    }
    final String[] parts = macAddress.trim().split("[:-]");
    final byte[] bytes = new byte[LENGTH];
    for (int i = 0; i < LENGTH; i++)
    {
      bytes[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return new MacAddress(bytes);
  }

  public byte[] toBytes()
  {
    return bytes.clone();
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    for (byte b : bytes)
    {
      // Masking yields 0..255, so the byte -1 prints as "FF"; a dash goes before every byte but
      // the first.
      builder.append(builder.length() == 0 ? "" : "-").append(String.format("%02X", b & 0xFF));
    }
    return builder.toString();
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(bytes);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) obj).bytes);
  }
}
