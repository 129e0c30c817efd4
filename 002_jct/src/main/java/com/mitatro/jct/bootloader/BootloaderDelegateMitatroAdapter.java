package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.zkusb.MitatroAdapterProxy;
import com.mitatro.jct.zkusb.OdDelegateMitatroAdapter;

/**
 * Implementation for a Bootloader which is connected to the host using a Zk-Usb-Can Adapter
 * Allows to reboot the board, start the firmware, read the bootloader version and release tag, and write a chunk of data
 */
public class BootloaderDelegateMitatroAdapter extends BootloaderDelegateOd {

  public BootloaderDelegateMitatroAdapter(MitatroAdapterProxy mitatroAdapterProxy, int nodeId) {
    // The adapter timeout is raised to 10000 ms.
    super(new BootloaderFunctionsStandard(), new OdDelegateMitatroAdapter(mitatroAdapterProxy, nodeId));
    try {
      getOdDelegateZkUsbCan().setTimeout(10000);
    } catch (JctProtocolException e) {
      // A failed timeout change is only logged; the delegate keeps the adapter's existing timeout.
      log.error("Could not set timeout: " + e);
    }
  }

  protected OdDelegateMitatroAdapter getOdDelegateZkUsbCan() {
    // The cast relies on odDelegate still being the adapter delegate set in the constructor.
    return (OdDelegateMitatroAdapter) odDelegate;
  }
}
