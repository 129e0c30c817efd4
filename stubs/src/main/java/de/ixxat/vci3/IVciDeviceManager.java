package de.ixxat.vci3;

/** Stand-in for the IXXAT VCI3 Java API: lists and opens adapters. */
public class IVciDeviceManager implements IDisposable {

  public IVciEnumDevice EnumDevices() throws VciException {
    return new IVciEnumDevice();
  }

  public IVciDevice OpenDevice(long vciObjectId) throws VciException {
    if (vciObjectId != VciServer.VIRTUAL_ADAPTER_ID) {
      throw new VciException(0xE0010003, "No device with id " + vciObjectId);
    }
    return new IVciDevice();
  }

  @Override
  public void Dispose() {
  }
}
