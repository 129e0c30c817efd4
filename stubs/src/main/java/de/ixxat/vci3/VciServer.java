package de.ixxat.vci3;

/**
 * Stand-in for the IXXAT VCI3 Java API: the entry object. It knows one virtual adapter whose
 * CAN line is the in-JVM {@link com.mitatro.stubs.can.VirtualCanBus}.
 */
public class VciServer implements IDisposable {

  /** Object id of the one virtual adapter. */
  public static final long VIRTUAL_ADAPTER_ID = 1L;
  /** Unique hardware id of the one virtual adapter. */
  public static final String VIRTUAL_ADAPTER_HARDWARE_ID = "HW000001";

  public IVciDeviceManager GetDeviceManager() throws VciException {
    return new IVciDeviceManager();
  }

  @Override
  public void Dispose() {
  }
}
