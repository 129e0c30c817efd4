package de.ixxat.vci3;

import de.ixxat.vci3.bal.IBalObject;

/** Stand-in for the IXXAT VCI3 Java API: an opened adapter. */
public class IVciDevice implements IDisposable {

  public IBalObject OpenBusAccessLayer() throws VciException {
    return new IBalObject();
  }

  @Override
  public void Dispose() {
  }
}
