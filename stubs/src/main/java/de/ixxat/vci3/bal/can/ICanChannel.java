package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

/** Stand-in for the IXXAT VCI3 Java API: a message channel on the line. */
public interface ICanChannel extends IDisposable {
  void Initialize(short receiveFifoSize, short transmitFifoSize) throws VciException;

  void Activate() throws VciException;

  ICanMessageReader GetMessageReader() throws VciException;

  ICanMessageWriter GetMessageWriter() throws VciException;
}
