package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;

import java.util.List;

/**
 * Util for byte arrays.
 */
public class ArrayUtil {

  /**
   * Get an Integer out of two bytes where each byte gets positivised
   * (0-255 instead of -128-0-127) in order to make the result of this method
   * favourable for binary operations.
   * <p>
   * Note: The first byte is assumed to be more significant.
   * 
   * @param data
   *          The array containing exactly two bytes.
   * @return The resulting 16 bit integer.
   */
  public static int byteArrayTo16BitIntegerHighByteFirst(Byte[] data) throws JctProtocolException {
    if (data.length != 2) {
      throw new JctProtocolException("The byte array has to have two elements in order to get a 16 bit int.");
    }

    // Masking with 0xFF stops sign extension. For example, {0x12, (byte) 0xFE} gives 0x12FE =
    // 4862, not a negative sum.
    return ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
  }

  /**
   * Get an Integer out of two bytes where each byte gets positivised
   * (0-255 instead of -128-0-127) in order to make the result of this method
   * favourable for binary operations.
   * <p>
   * Note: The first byte is assumed to be more significant.
   * 
   * @param data
   *          The array containing exactly two bytes.
   * @return The resulting 16 bit integer.
   */
  public static int byteArrayTo16BitIntegerHighByteFirst(byte[] data) throws JctProtocolException {
    return byteArrayTo16BitIntegerHighByteFirst(toObjectByteArray(data));
  }

  /**
   * Get a long out of at most four bytes where each byte gets
   * positivised (0-255 instead of -128-0-127) in order to make the result of
   * this method favourable for binary operations.
   * <p>
   * Note: The first byte is assumed to be less significant.
   * 
   * @param data
   *          The array containing 1-4 bytes.
   * @return A long with the lower byte index first.
   */
  public static long byteArrayToLongLowByteFirst(Byte[] data) throws JctProtocolException {
    // A null array throws an unchecked exception, while a wrong length throws the checked one.
    if(data == null) {
      throw new JctUncheckedException("Message fault, the format of the message is wrong");
    }
    
    if (data.length > 4 || data.length <= 0) {
      throw new JctProtocolException(
          "The given array of " + data.length + " byte is not of size inbetween 1 and 4 (incl.).");
    }

    return uncheckedByteArrayToLongLowByteFirst(data);
  }

  /**
   * Combine the bytes into a long, lower byte index first, without checking the
   * array length.
   */
  public static long uncheckedByteArrayToLongLowByteFirst(Byte[] data) {

    long retVal = 0;
    // Without the length check, an array longer than 8 bytes wraps the shift distance and ORs high
    // bytes into low bits.
    for (int i = data.length - 1; i >= 0; i--) {
      // The cast to long comes before shifting, so a fourth byte of 0x80 or more does not
      // sign-extend. For example, {0x34, 0x12} gives 0x1234.
      retVal |= ((long) (data[i] & 0xFF) << (i * 8));
    }

    return retVal;
  }

  /**
   * Get a byte array from a value where the first byte of the array holds the
   * least significant byte.
   */
  public static Byte[] longToByteArray(long value, int length) throws JctProtocolException {

    // A length of 0 is accepted and yields an empty array.
    if (length > 4 || length < 0) {
      throw new JctProtocolException("The given length of " + length + " is not inbetween 0 and 4 (incl.).");
    }

    Byte[] data = new Byte[length];
    for (int i = 0; i < data.length; i++) {
      // For example, value 0x1234 with length 2 gives {0x34, 0x12}. Bytes beyond the length are
      // dropped.
      data[i] = (byte) ((int) ((value & (0xFF << (i * 8))) >> (i * 8)));
    }

    return data;
  }

  /**
   * Turn an array of {@link Byte} objects into an array of primitive bytes.
   */
  public static byte[] toPrimitiveByteArray(Byte[] data) {
    byte[] tmpData = new byte[data.length];

    int j = 0;
    for (Byte b : data) {
      // A null element throws NullPointerException when it is unboxed.
      tmpData[j++] = b;
    }

    return tmpData;
  }

  public static byte[] toPrimitiveByteArray(List<Byte> data) {
    byte[] tmpData = new byte[data.size()];

    int j = 0;
    for (Byte b : data) {
      tmpData[j++] = b;
    }

    return tmpData;
  }

  public static Byte[] toObjectByteArray(byte[] data) {
    Byte[] tmpData = new Byte[data.length];

    int i = 0;
    for (byte b : data) {
      tmpData[i++] = b;
    }

    return tmpData;
  }

}
