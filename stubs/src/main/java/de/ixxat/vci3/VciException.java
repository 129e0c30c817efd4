package de.ixxat.vci3;

/** Stand-in for the IXXAT VCI3 Java API: an error with the driver's result code. */
public class VciException extends Exception {
  private static final long serialVersionUID = 1L;

  public int m_hResult;

  public VciException(int hResult, String message) {
    super(message);
    this.m_hResult = hResult;
  }
}
