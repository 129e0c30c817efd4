package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.enums.EntryDataType;

import java.util.Locale;

/**
 * Conversion of raw values (read from or written to the object dictionary of a controller) into java
 * primitives and back.
 */
public class DataConverter {
    private static final String UNKNOWN_TYPE_FOR_CONVERSION = "Unknown type for conversion: ";
    
    /**
     * Conversion of a raw value to long, interpreting it according to the given type.
     * @param entryDataType type of the information to read
     * @param rawValue The raw value, unsigned representation of the entry
     * @return An integer value, as expected by java
     * @throws JctProtocolException Type not Supported/value out of range
     */
    public static long rawLongToLong(EntryDataType entryDataType, long rawValue) throws JctProtocolException {
        // Expects the unsigned form within the type's width. A negative rawValue is rejected, even
        // for signed types.
        switch (entryDataType) {
        case U8:
            if (rawValue >= 0x00 && rawValue <= 0xFF)
                return rawValue & 0xFFL;
            break;
        case U16:
            if (rawValue >= 0x00 && rawValue <= 0xFFFF)
                return rawValue & 0xFFFFL;
            break;
        case U32:
            if (rawValue >= 0x00 && rawValue <= 0xFFFFFFFFL)
                return rawValue;
            break;
        case S8:
            if (rawValue >= 0x00 && rawValue <= 0xFF)
                return  (rawValue > 0x7F) ? (rawValue - 0x100) : rawValue;
            break;
        case S16:
            if (rawValue >= 0x00 && rawValue <= 0xFFFF)
                return  (rawValue > 0x7FFF) ? (rawValue - 0x10000) : rawValue;
            break;
        case S32:
            if (rawValue >= 0x00 && rawValue <= 0xFFFFFFFFL)
                return (rawValue > 0x7FFFFFFFL) ? (rawValue - 0x100000000L) : rawValue;
            break;
        // Non-integer types are refused here. Types not listed, such as REAL32, reach the default
        // and end in the invalid-value exception below.
        case BOOL:
        case DOMAIN:
        case OCTET_STRING:
        case STRING:
            throw new JctProtocolException(UNKNOWN_TYPE_FOR_CONVERSION + entryDataType);
        default:
            break;
        }
        String message = String.format("Invalid raw value %d (0x%X) for type %s", rawValue, rawValue, entryDataType.toString());
        throw new JctProtocolException(message);
    }
    
    /**
     * Conversion for a 32 bit floating point number stored as IEEE 754 conform
     * binary32 encoding
     * @param entryDataType encoding of the value, only real32 is supported
     * @param rawValue raw value
     * @return value as java primitive
     * @throws JctProtocolException Type not supported
     */
    public static float rawLongToFloat(EntryDataType entryDataType, long rawValue) throws JctProtocolException {
        if (entryDataType != EntryDataType.REAL32)
            throw new JctProtocolException(UNKNOWN_TYPE_FOR_CONVERSION + entryDataType);
        // Only the low 32 bits are used as the IEEE 754 pattern, e.g. 0x3F800000 gives 1.0f.
        return Float.intBitsToFloat((int) rawValue);
    }
    
    
    /**
     * Inverse of rawLongToLong. Signed values are range-checked against the Java type of the same
     * width and then masked to their two's complement form. Unsigned types reject negatives.
     */
    public static long longToRawLong(EntryDataType entryDataType, long value) throws JctProtocolException {
        switch (entryDataType) {
        case U8:
            if (value >= 0x00 && value <= 0xFF)
                return value & 0xFFL;
            break;
        case U16:
            if (value >= 0x00 && value <= 0xFFFF)
                return value & 0xFFFFL;
            break;
        case U32:
            if (value >= 0x00 && value <= 0xFFFFFFFFL)
                return value & 0xFFFFFFFFL;
            break;
        case S8:
            if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
                return  value & 0xFFL;
            break;
        case S16:
            if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
                return  value & 0xFFFFL;
            break;
        case S32:
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                return value & 0xFFFFFFFFL;
            break;
        case BOOL:
        case DOMAIN:
        case OCTET_STRING:
        case STRING:
            throw new JctProtocolException(UNKNOWN_TYPE_FOR_CONVERSION + entryDataType);
        default:
            break;
        }
        String message = String.format("Invalid value %d (0x%X) for type %s", value, value, entryDataType.toString());
        throw new JctProtocolException(message);
    }
    
    
    /**
     * The int bits are sign-extended, so a negative float gives a negative long (-1.0f gives
     * -1082130432). rawLongToFloat reads only the low 32 bits, so the round trip still holds.
     */
    public static long floatToRawLong(EntryDataType entryDataType, float value) throws JctProtocolException {
        if (entryDataType != EntryDataType.REAL32)
            throw new JctProtocolException(UNKNOWN_TYPE_FOR_CONVERSION + entryDataType);
        return Float.floatToIntBits(value);
    }

    /**
     * The type is checked only after parsing, so a malformed string is reported before an
     * unsupported type.
     */
    public static float hexStringToFloat(EntryDataType entryDataType, String value) throws JctProtocolException{
        long l;
        try {
            l = Long.parseLong(cleanHexString(value), 16);
        } catch (NumberFormatException e) {
            throw new JctProtocolException("Could not convert hexadecimal string to long: " + value, e);
        }
        return rawLongToFloat(entryDataType, l);
        
    }
    
    /**
     * Conversion for a hex encoded raw value to java, interpreted according to the given type
     * @param entryDataType type of the information to read
     * @param value Hex encoded string
     * @return An integer value, as expected by java
     * @throws JctProtocolException Type not supported
     */
    public static long hexStringToLong(EntryDataType entryDataType, String value) throws JctProtocolException {
        long l;
        try {
            l = Long.parseLong(cleanHexString(value), 16);
        } catch (NumberFormatException e) {
            throw new JctProtocolException("Could not convert hexadecimal string to long: " + value, e);
        }
        return rawLongToLong(entryDataType, l);
    }
    
    /**
     * Only a lowercase "0x" prefix is stripped. A null argument throws NullPointerException.
     */
    public static String cleanHexString(String hexString) {
        if (hexString.startsWith("0x"))
            hexString = hexString.substring(2, hexString.length());
        return hexString.toUpperCase(Locale.ENGLISH);
    }
    
    private DataConverter() {
        // Not instantiable
        throw new AssertionError("Utility class");
    }
}
