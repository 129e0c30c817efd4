/*
 * Static forwarders to native integer helpers: imaxdiv wraps the returned address in an owned
 * imaxdiv_t, and the string parsers pass endptr's address, or 0 for null, with strtoumax's result
 * returned as a BigInteger.
 */
package com.mitatro.iolink.lib;

import java.math.BigInteger;

public class IoLinkLibJava {
  public static long imaxabs(long n) {
    return IoLinkLibJavaJNI.imaxabs(n);
  }

  public static imaxdiv_t imaxdiv(long numer, long denom) {
    return new imaxdiv_t(IoLinkLibJavaJNI.imaxdiv(numer, denom), true);
  }

  public static long strtoimax(String nptr, SWIGTYPE_p_p_char endptr, int base) {
    return IoLinkLibJavaJNI.strtoimax(nptr, SWIGTYPE_p_p_char.getCPtr(endptr), base);
  }

  public static BigInteger strtoumax(String nptr, SWIGTYPE_p_p_char endptr, int base) {
    return IoLinkLibJavaJNI.strtoumax(nptr, SWIGTYPE_p_p_char.getCPtr(endptr), base);
  }

}
