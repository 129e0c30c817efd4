/*
 * Owned handle for a native quotient and remainder pair: the public constructor creates one,
 * IoLinkLibJava.imaxdiv wraps its result, and the accessors read and write the two long fields
 * through IoLinkLibJavaJNI; delete frees it once.
 */
package com.mitatro.iolink.lib;

public class imaxdiv_t {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected imaxdiv_t(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(imaxdiv_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Zeroing the address makes later calls, including the finalizer's, no-ops.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_imaxdiv_t(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setQuot(long value) {
    IoLinkLibJavaJNI.imaxdiv_t_quot_set(swigCPtr, this, value);
  }

  public long getQuot() {
    return IoLinkLibJavaJNI.imaxdiv_t_quot_get(swigCPtr, this);
  }

  public void setRem(long value) {
    IoLinkLibJavaJNI.imaxdiv_t_rem_set(swigCPtr, this, value);
  }

  public long getRem() {
    return IoLinkLibJavaJNI.imaxdiv_t_rem_get(swigCPtr, this);
  }

  public imaxdiv_t() {
    this(IoLinkLibJavaJNI.new_imaxdiv_t(), true);
  }

}
