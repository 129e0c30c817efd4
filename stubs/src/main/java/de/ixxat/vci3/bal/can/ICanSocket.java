package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

/** Stand-in for the IXXAT VCI3 Java API: makes message channels. */
public interface ICanSocket extends IBalResource {
  ICanChannel CreateChannel(boolean exclusive) throws VciException;

  CanCapabilities GetCapabilities() throws VciException;
}
