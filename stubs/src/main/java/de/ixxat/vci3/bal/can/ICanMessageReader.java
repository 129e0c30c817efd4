package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

/** Stand-in for the IXXAT VCI3 Java API: reads received frames. */
public interface ICanMessageReader extends IDisposable {
  /** The next frame; VciException 0xE0010012 when none is there. */
  CanMessage ReadMessage() throws VciException;

  /** Waits until a frame is there or the time is up. */
  void WaitFor(int timeoutMs) throws VciException, InterruptedException;
}
