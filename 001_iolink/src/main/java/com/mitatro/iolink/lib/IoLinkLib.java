/*
 * Java handle for one native io link library object: swigCPtr holds its address and swigCMemOwn
 * whether this wrapper must free it. Every operation forwards swigCPtr and this to the matching
 * IoLinkLibJavaJNI native and wraps the returned address in a new Result, ResultString or
 * ResultLong marked as owned, so each returned result holds native memory until its own delete
 * runs.
 */
package com.mitatro.iolink.lib;

public class IoLinkLib {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IoLinkLib(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0.
   */
  protected static long getCPtr(IoLinkLib obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clears the flag and zeroes the pointer, so a later call or the finalizer does nothing; a
   * non-owning wrapper only forgets the address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IoLinkLibJavaJNI.delete_IoLinkLib(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The native object is created here and is owned by this wrapper.
   */
  public IoLinkLib() {
    this(IoLinkLibJavaJNI.new_IoLinkLib(), true);
  }

  public Result connectToMaster(String port) {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_connectToMaster(swigCPtr, this, port), true);
  }

  public Result switchToIoLinkMode() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_switchToIoLinkMode(swigCPtr, this), true);
  }

  public Result switchToPreoperationalMode() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_switchToPreoperationalMode(swigCPtr, this), true);
  }

  public Result startCyclicCommunication() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_startCyclicCommunication(swigCPtr, this), true);
  }

  public Result stopCyclicCommunication() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_stopCyclicCommunication(swigCPtr, this), true);
  }

  public ResultString odReadString(int index, short subindex) {
    return new ResultString(IoLinkLibJavaJNI.IoLinkLib_odReadString(swigCPtr, this, index, subindex), true);
  }

  public ResultLong odReadLong(int index, short subindex) {
    return new ResultLong(IoLinkLibJavaJNI.IoLinkLib_odReadLong(swigCPtr, this, index, subindex), true);
  }

  public Result odWriteLong(int index, short subindex, long value) {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_odWriteLong(swigCPtr, this, index, subindex, value), true);
  }

  public Result writeFirmware(String filePath) {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_writeFirmware(swigCPtr, this, filePath), true);
  }

  public Result writeVMM(String filePath) {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_writeVMM(swigCPtr, this, filePath), true);
  }

  public Result switchOnPower() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_switchOnPower(swigCPtr, this), true);
  }

  public Result switchOffPower() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_switchOffPower(swigCPtr, this), true);
  }

  public Result disconnect() {
    return new Result(IoLinkLibJavaJNI.IoLinkLib_disconnect(swigCPtr, this), true);
  }

  public Result setFileLoggingLevel(LoggingLevel logLevel) {
    // A null logLevel throws NullPointerException in Java before any native call; otherwise its
    // integer value is passed.
    return new Result(IoLinkLibJavaJNI.IoLinkLib_setFileLoggingLevel(swigCPtr, this, logLevel.swigValue()), true);
  }

}
