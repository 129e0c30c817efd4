package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.enums.EntryDataType;

/**
 * Utility for checking a given value is in valid range for a dedicated type
 */
public class DataRangeChecker {

    // Some general constants definitions for supported datatypes
    private static final long MIN_U8 = 0;
    private static final long MAX_U8 = 256 - 1; //NOSONAR
    private static final long MIN_S8 = -128L; // same as Byte.MIN_VALUE
    private static final long MAX_S8 = 127L;  // same as Byte.MAX_VALUE
    private static final long MIN_U16 = 0;
    private static final long MAX_U16 = 65536 - 1; //NOSONAR
    private static final long MIN_S16 = -32768L; // same as Short.MIN_VALUE
    private static final long MAX_S16 = 32767L;  // same as Short.MAX_VALUE
    private static final long MIN_U32 = 0;
    /**
     * 2^32 - 1 = 4294967295. The L suffix is needed because 4294967296 does not fit in an int.
     */
    private static final long MAX_U32 = 4294967296L - 1;
    private static final long MIN_S32 = -2147483648L; // same as Integer.MIN_VALUE
    private static final long MAX_S32 = 2147483647L;  // same as Integer.MAX_VALUE

    /**
     * Checks interpreted (signed Java) values, unlike DataConverter, which takes raw unsigned
     * forms: for S8, -1 passes and 255 fails. A null value throws NullPointerException on
     * unboxing.
     */
    public static boolean checkRange(EntryDataType entryDataType, Long interprededValue) throws JctProtocolException{
        boolean result;
        
        switch (entryDataType) {
        case U8:
            result = interprededValue <= MAX_U8 && interprededValue >= MIN_U8;
            break;
        case U16:
            result = interprededValue <= MAX_U16 && interprededValue >= MIN_U16;
            break;
        case U32:
            result = interprededValue <= MAX_U32 && interprededValue >= MIN_U32;
            break;
        case S8:
            result = interprededValue <= MAX_S8 && interprededValue >= MIN_S8;
            break;
        case S16:
            result = interprededValue <= MAX_S16 && interprededValue >= MIN_S16;
            break;
        case S32:
            result = interprededValue <= MAX_S32 && interprededValue >= MIN_S32;
            break;
        // REAL32 and all non-integer types end here.
        default:
            throw new JctProtocolException("Unknown type for conversion: " + entryDataType);
        }

        return result;
    }
    
    private DataRangeChecker() {
        // Not instantiable
        throw new AssertionError("Utility class");
    }

}
