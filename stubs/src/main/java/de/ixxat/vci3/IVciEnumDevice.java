package de.ixxat.vci3;

/** Stand-in for the IXXAT VCI3 Java API: iterates the adapters; Next throws past the last. */
public class IVciEnumDevice implements IDisposable {
  private int position;

  public void Reset() throws VciException {
    position = 0;
  }

  public VciDeviceInfo Next() throws VciException {
    if (position > 0) {
      throw new VciException(0xE0010011, "No more devices");
    }
    position++;
    VciDeviceInfo info = new VciDeviceInfo();
    info.m_qwVciObjectId = VciServer.VIRTUAL_ADAPTER_ID;
    info.m_strUniqueHardwareId = VciServer.VIRTUAL_ADAPTER_HARDWARE_ID;
    return info;
  }

  @Override
  public void Dispose() {
  }
}
