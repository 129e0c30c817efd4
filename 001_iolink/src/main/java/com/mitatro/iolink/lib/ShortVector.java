/*
 * Java handle for a native vector of shorts: every method forwards swigCPtr and this to
 * IoLinkLibJavaJNI, and swigCMemOwn decides whether delete frees the native storage.
 */
package com.mitatro.iolink.lib;

public class ShortVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ShortVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ShortVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: ownership is cleared before freeing and the address is zeroed, so
   * the finalizer after an explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_ShortVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ShortVector() {
    this(IoLinkLibJavaJNI.new_ShortVector__SWIG_0(), true);
  }

  public ShortVector(long n) {
    this(IoLinkLibJavaJNI.new_ShortVector__SWIG_1(n), true);
  }

  public long size() {
    return IoLinkLibJavaJNI.ShortVector_size(swigCPtr, this);
  }

  public long capacity() {
    return IoLinkLibJavaJNI.ShortVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    IoLinkLibJavaJNI.ShortVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return IoLinkLibJavaJNI.ShortVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    IoLinkLibJavaJNI.ShortVector_clear(swigCPtr, this);
  }

  public void add(short x) {
    IoLinkLibJavaJNI.ShortVector_add(swigCPtr, this, x);
  }

  /**
   * The index is handed to native code as is; no range check happens on the Java side.
   */
  public short get(int i) {
    return IoLinkLibJavaJNI.ShortVector_get(swigCPtr, this, i);
  }

  public void set(int i, short val) {
    IoLinkLibJavaJNI.ShortVector_set(swigCPtr, this, i, val);
  }

}
