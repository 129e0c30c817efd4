package de.ixxat.vci3;

/** Stand-in for the IXXAT VCI3 Java API (no driver here): an object that can be released. */
public interface IDisposable {
  void Dispose() throws VciException;
}
