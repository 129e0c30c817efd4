/*
 * Result carrying a String data value; the superclass holds the upcast address of the Result part
 * and this class the address of the whole native object.
 */
package com.mitatro.iolink.lib;

public class ResultString extends Result {
  private transient long swigCPtr;

  protected ResultString(long cPtr, boolean cMemoryOwn) {
    super(IoLinkLibJavaJNI.ResultString_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ResultString obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Owned memory is freed once, through the subclass address; the inherited swigCMemOwn flag is
   * cleared before super.delete() is reached.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_ResultString(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public ResultString(boolean result, String message, String data) {
    this(IoLinkLibJavaJNI.new_ResultString__SWIG_0(result, message, data), true);
  }

  public ResultString(boolean result, String message) {
    this(IoLinkLibJavaJNI.new_ResultString__SWIG_1(result, message), true);
  }

  public String getString() {
    return IoLinkLibJavaJNI.ResultString_getString(swigCPtr, this);
  }

  public void setString(String data) {
    IoLinkLibJavaJNI.ResultString_setString(swigCPtr, this, data);
  }

}
