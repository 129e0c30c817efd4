/*
 * Result carrying an int data value, backed by a native object whose address is kept here while
 * the superclass keeps the upcast address of its Result part.
 */
package com.mitatro.iolink.lib;

public class ResultLong extends Result {
  private transient long swigCPtr;

  protected ResultLong(long cPtr, boolean cMemoryOwn) {
    super(IoLinkLibJavaJNI.ResultLong_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ResultLong obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object through this class's own address when owned and clears the shared
   * swigCMemOwn flag first, so super.delete() runs with it already false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_ResultLong(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public ResultLong(boolean result, String message, int data) {
    this(IoLinkLibJavaJNI.new_ResultLong__SWIG_0(result, message, data), true);
  }

  public ResultLong(boolean result, String message) {
    this(IoLinkLibJavaJNI.new_ResultLong__SWIG_1(result, message), true);
  }

  public int getLong() {
    return IoLinkLibJavaJNI.ResultLong_getLong(swigCPtr, this);
  }

  public void setLong(int data) {
    IoLinkLibJavaJNI.ResultLong_setLong(swigCPtr, this, data);
  }

}
