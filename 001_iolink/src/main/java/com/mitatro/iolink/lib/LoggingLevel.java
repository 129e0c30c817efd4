/*
 * Fixed set of seven logging levels, each pairing a name with an integer fetched from the native
 * library when the class initializes; IoLinkLib.setFileLoggingLevel passes swigValue down, and
 * swigToEnum maps an integer back to its constant.
 */
package com.mitatro.iolink.lib;

public final class LoggingLevel {
  public final static LoggingLevel trace = new LoggingLevel("trace", IoLinkLibJavaJNI.trace_get());
  public final static LoggingLevel debug = new LoggingLevel("debug", IoLinkLibJavaJNI.debug_get());
  public final static LoggingLevel information = new LoggingLevel("information", IoLinkLibJavaJNI.information_get());
  public final static LoggingLevel warning = new LoggingLevel("warning", IoLinkLibJavaJNI.warning_get());
  public final static LoggingLevel error = new LoggingLevel("error", IoLinkLibJavaJNI.error_get());
  public final static LoggingLevel critical = new LoggingLevel("critical", IoLinkLibJavaJNI.critical_get());
  public final static LoggingLevel off = new LoggingLevel("off", IoLinkLibJavaJNI.off_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries index swigValue first, checking the bounds before indexing and that the constant there
   * holds that value, then scans all seven; an unmatched value throws IllegalArgumentException.
   */
  public static LoggingLevel swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LoggingLevel.class + " with value " + swigValue);
  }

  private LoggingLevel(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private LoggingLevel(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private LoggingLevel(String swigName, LoggingLevel swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Static fields initialize in source order, so this array is built after the seven constants
   * exist; placed earlier, it would hold nulls.
   */
  private static LoggingLevel[] swigValues = { trace, debug, information, warning, error, critical, off };
  /**
   * Initialized after the constants, so whatever their constructors left here is reset to 0.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
