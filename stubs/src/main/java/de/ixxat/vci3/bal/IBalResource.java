package de.ixxat.vci3.bal;

import de.ixxat.vci3.IDisposable;

/** Stand-in for the IXXAT VCI3 Java API: a socket of the bus access layer. */
public interface IBalResource extends IDisposable {
}
