/*
 * Binds two ARP table calls of the IP helper DLL through JNA; the lock on getLibrary means
 * concurrent first calls load the binding once, and the nested structures mirror the native row
 * and table layouts those calls fill.
 */
package com.mitatro.jct.ethernet;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The ARP calls of the Windows IP helper API. The DLL is loaded on the first use of
 * {@link #getLibrary()}, so creating this object loads nothing.
 */
public class IpHlpAPI
{
  private IpHlpApiLibrary library;

  public synchronized IpHlpApiLibrary getLibrary()
  {
    if (library == null)
    {
      library = Native.load("IPHlpAPI", IpHlpApiLibrary.class);
    }
    return library;
  }

  public interface IpHlpApiLibrary extends StdCallLibrary
  {
    int GetIpNetTable(MIB_IPNETTABLE pIpNetTable, IntByReference pdwSize, boolean bOrder);

    int CreateIpNetEntry(MIB_IPNETROW pArpEntry);

    @Structure.FieldOrder({"dwIndex", "dwPhysAddrLen", "bPhysAddr", "dwAddr", "dwType"})
    class MIB_IPNETROW extends Structure
    {
      public int dwIndex;
      public int dwPhysAddrLen;
      public byte[] bPhysAddr = new byte[8];
      public int dwAddr;
      public int dwType;
    }

    @Structure.FieldOrder({"dwNumEntries", "table"})
    class MIB_IPNETTABLE extends Structure
    {
      public int dwNumEntries;
      public MIB_IPNETROW[] table;

      public MIB_IPNETTABLE()
      {
        this(1);
      }

      public MIB_IPNETTABLE(int rows)
      {
        // toArray allocates the rows as one contiguous block, as the native table expects;
        // Math.max keeps at least one row, so a request for 0 rows gets 1.
        table = (MIB_IPNETROW[]) new MIB_IPNETROW().toArray(Math.max(1, rows));
      }
    }
  }
}
