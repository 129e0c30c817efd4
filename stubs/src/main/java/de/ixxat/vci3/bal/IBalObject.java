package de.ixxat.vci3.bal;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.can.CanLine;

/**
 * Stand-in for the IXXAT VCI3 Java API: the bus access layer. Socket type 0 is the control, 1
 * the scheduler and 2 the socket that makes channels; all of one layer share one CAN line.
 */
public class IBalObject implements IDisposable {
  private final CanLine line = new CanLine();

  public BalFeatures GetFeatures() throws VciException {
    return new BalFeatures();
  }

  public IBalResource OpenSocket(int socketNumber, int socketType) throws VciException {
    if (socketNumber != 0) {
      throw new VciException(0xE0010003, "No socket " + socketNumber);
    }
    return line.socket(socketType);
  }

  @Override
  public void Dispose() {
    line.close();
  }
}
