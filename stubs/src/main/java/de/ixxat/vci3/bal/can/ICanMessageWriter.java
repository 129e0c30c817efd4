package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

/** Stand-in for the IXXAT VCI3 Java API: sends frames. */
public interface ICanMessageWriter extends IDisposable {
  void WriteMessage(CanMessage message) throws VciException;
}
