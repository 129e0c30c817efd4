package com.mitatro.iolink.lib;

/**
 * Outcome of a call into the io link DLL: a success flag and a message. The native object is
 * freed when the owning Java object is deleted.
 */
public class Result {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Result(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Result obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_Result(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Result(boolean result, String message) {
    this(IoLinkLibJavaJNI.new_Result(result, message), true);
  }

  public String getMessage() {
    return IoLinkLibJavaJNI.Result_getMessage(swigCPtr, this);
  }

  public boolean getResult() {
    return IoLinkLibJavaJNI.Result_getResult(swigCPtr, this);
  }

  public String getMessageWithEom() {
    return IoLinkLibJavaJNI.Result_getMessageWithEom(swigCPtr, this);
  }

}
