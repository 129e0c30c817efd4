package com.ethercat;

import com.ethercat.lib.EtherCATLib;

import java.io.IOException;

/** Stand-in for the EtherCAT master library's loader: there is no DLL, the master is Java. */
public class LibraryLoader {

  public EtherCATLib initializedOrThrow() throws IOException {
    return new EtherCATLib();
  }
}
