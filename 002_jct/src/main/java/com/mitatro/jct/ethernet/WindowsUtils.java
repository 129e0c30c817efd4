package com.mitatro.jct.ethernet;

import com.mitatro.jct.exceptions.JctUncheckedException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.IPHlpAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Windows network names through the IP helper API (Windows only).
 */
public class WindowsUtils
{
  private static final Pattern GUID = Pattern.compile("\\{[0-9A-Fa-f-]{36}\\}");

  private WindowsUtils()
  {
  }

  /**
   * @return the device name (wszName) of the interface with the given index, e.g.
   *         "\DEVICE\TCPIP_{...}"
   */
  public static String getWszName(int interfaceIndex)
  {
    final IPHlpAPI.MIB_IFROW row = new IPHlpAPI.MIB_IFROW();
    row.dwIndex = interfaceIndex;
    final int status = IPHlpAPI.INSTANCE.GetIfEntry(row);
    if (status != 0)
    {
      throw new JctUncheckedException("GetIfEntry failed for interface " + interfaceIndex + " with status " + status);
    }
    return Native.toString(row.wszName);
  }

  /**
   * @return the GUID in braces that the device name contains
   */
  public static String extractGuid(String deviceName)
  {
    final Matcher matcher = GUID.matcher(deviceName);
    if (!matcher.find())
    {
      throw new JctUncheckedException("No GUID in the device name " + deviceName);
    }
    return matcher.group();
  }
}
