/*
 * Declares every native entry point that the wrappers in this package call; nothing here loads a
 * library, so they link only after one providing them has been loaded, as LibraryLoader's static
 * block does. Instance methods take the receiver's native address first and the Java wrapper
 * itself next, and native objects travel as long addresses that callers wrap, pair with a delete_
 * function and free.
 */
package com.mitatro.iolink.lib;

import java.math.BigInteger;

public class IoLinkLibJavaJNI {
  /**
   * Field accessors for an imaxdiv_t's quot and rem, used by imaxdiv_t's getters and setters.
   */
  public final static native void imaxdiv_t_quot_set(long jarg1, imaxdiv_t jarg1_, long jarg2);
  public final static native long imaxdiv_t_quot_get(long jarg1, imaxdiv_t jarg1_);
  public final static native void imaxdiv_t_rem_set(long jarg1, imaxdiv_t jarg1_, long jarg2);
  public final static native long imaxdiv_t_rem_get(long jarg1, imaxdiv_t jarg1_);
  /**
   * The new_ functions return the address of a freshly created native object; the matching delete_
   * frees it, and wrappers call it only while they own that object.
   */
  public final static native long new_imaxdiv_t();
  public final static native void delete_imaxdiv_t(long jarg1);
  /**
   * imaxdiv returns an address that IoLinkLibJava wraps as an owned imaxdiv_t; strtoimax and
   * strtoumax take the endptr address as a long, 0 when absent.
   */
  public final static native long imaxabs(long jarg1);
  public final static native long imaxdiv(long jarg1, long jarg2);
  public final static native long strtoimax(String jarg1, long jarg2, int jarg3);
  public final static native BigInteger strtoumax(String jarg1, long jarg2, int jarg3);
  public final static native long new_IoLinkLib();
  public final static native void delete_IoLinkLib(long jarg1);
  /**
   * The IoLinkLib operations each return the address of a new result object, which IoLinkLib wraps
   * as owned.
   */
  public final static native long IoLinkLib_connectToMaster(long jarg1, IoLinkLib jarg1_, String jarg2);
  public final static native long IoLinkLib_switchToIoLinkMode(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_switchToPreoperationalMode(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_startCyclicCommunication(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_stopCyclicCommunication(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_odReadString(long jarg1, IoLinkLib jarg1_, int jarg2, short jarg3);
  public final static native long IoLinkLib_odReadLong(long jarg1, IoLinkLib jarg1_, int jarg2, short jarg3);
  public final static native long IoLinkLib_odWriteLong(long jarg1, IoLinkLib jarg1_, int jarg2, short jarg3, long jarg4);
  public final static native long IoLinkLib_writeFirmware(long jarg1, IoLinkLib jarg1_, String jarg2);
  public final static native long IoLinkLib_writeVMM(long jarg1, IoLinkLib jarg1_, String jarg2);
  public final static native long IoLinkLib_switchOnPower(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_switchOffPower(long jarg1, IoLinkLib jarg1_);
  public final static native long IoLinkLib_disconnect(long jarg1, IoLinkLib jarg1_);
  /**
   * The level arrives as the int from LoggingLevel.swigValue.
   */
  public final static native long IoLinkLib_setFileLoggingLevel(long jarg1, IoLinkLib jarg1_, int jarg2);
  /**
   * Result constructor, destructor and accessors; the ResultLong and ResultString pairs below
   * differ only in whether a data value is passed.
   */
  public final static native long new_Result(boolean jarg1, String jarg2);
  public final static native void delete_Result(long jarg1);
  public final static native String Result_getMessage(long jarg1, Result jarg1_);
  public final static native boolean Result_getResult(long jarg1, Result jarg1_);
  public final static native String Result_getMessageWithEom(long jarg1, Result jarg1_);
  public final static native long new_ResultLong__SWIG_0(boolean jarg1, String jarg2, int jarg3);
  public final static native long new_ResultLong__SWIG_1(boolean jarg1, String jarg2);
  public final static native void delete_ResultLong(long jarg1);
  public final static native int ResultLong_getLong(long jarg1, ResultLong jarg1_);
  public final static native void ResultLong_setLong(long jarg1, ResultLong jarg1_, int jarg2);
  public final static native long new_ResultString__SWIG_0(boolean jarg1, String jarg2, String jarg3);
  public final static native long new_ResultString__SWIG_1(boolean jarg1, String jarg2);
  public final static native void delete_ResultString(long jarg1);
  public final static native String ResultString_getString(long jarg1, ResultString jarg1_);
  public final static native void ResultString_setString(long jarg1, ResultString jarg1_, String jarg2);
  /**
   * Each is read once during LoggingLevel class initialization to fill its constants' values.
   */
  public final static native int trace_get();
  public final static native int debug_get();
  public final static native int information_get();
  public final static native int warning_get();
  public final static native int error_get();
  public final static native int critical_get();
  public final static native int off_get();
  /**
   * Native short vector, created with no argument or with a count n; size and capacity come back
   * as long, and indexes go in as int.
   */
  public final static native long new_ShortVector__SWIG_0();
  public final static native long new_ShortVector__SWIG_1(long jarg1);
  public final static native long ShortVector_size(long jarg1, ShortVector jarg1_);
  public final static native long ShortVector_capacity(long jarg1, ShortVector jarg1_);
  public final static native void ShortVector_reserve(long jarg1, ShortVector jarg1_, long jarg2);
  public final static native boolean ShortVector_isEmpty(long jarg1, ShortVector jarg1_);
  public final static native void ShortVector_clear(long jarg1, ShortVector jarg1_);
  public final static native void ShortVector_add(long jarg1, ShortVector jarg1_, short jarg2);
  public final static native short ShortVector_get(long jarg1, ShortVector jarg1_, int jarg2);
  public final static native void ShortVector_set(long jarg1, ShortVector jarg1_, int jarg2, short jarg3);
  public final static native void delete_ShortVector(long jarg1);
  /**
   * These turn a ResultLong or ResultString address into the address of its Result part, which the
   * subclass constructors hand to super.
   */
  public final static native long ResultLong_SWIGUpcast(long jarg1);
  public final static native long ResultString_SWIGUpcast(long jarg1);
}
