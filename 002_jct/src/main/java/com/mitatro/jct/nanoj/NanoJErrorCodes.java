/*
 * Maps NanoJ error codes, such as those read from 0x2302:00 by the control delegate, to readable
 * text, and NanoJStatus.getDescription calls it. Codes that are not in the table get a generic hex
 * label instead. The class holds only static members and cannot be instantiated.
 */
package com.mitatro.jct.nanoj;

import java.util.Hashtable;
import java.util.Map;

public class NanoJErrorCodes {

    public static final long NO_ERROR_ERROR_CODE = 0x0000;

    /**
     * Filled once at class load by the initializer of an anonymous subclass. Hashtable rejects
     * null keys, so getErrorDescription with null throws NullPointerException. Codes 0x0003 and
     * 0x0006 share the same description.
     */
    private static final Map<Long, String> mapHexCode2Description = new Hashtable<Long, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(NO_ERROR_ERROR_CODE,        "No Error");

            put(0x0001L,            "Firmware doesn't support the called function (yet)");

            put(0x0002l,            "Not or wrong initialized pointer");
            put(0x0003l,            "Illegal access on system resource");
            put(0x0004l,            "Hardfault (internal error)");
            put(0x0005l,            "Code is executed too long without a yield() or sleep() call");
            put(0x0006l,            "Illegal access on system resource");
            put(0x0007l,            "Too many variables on the stack");

            put(0x00000100L,        "Invalid header of NanoJ file");
            put(0x00000101L,        "Incompatible NanoJ version");
            put(0x00000102L,        "Invalid CRC of NanoJ file");
            put(0x00000103L,        "Invalid object mapping");
            put(0x00001000L,        "Access to an object that doesn't exist");
            put(0x00001001L,        "Invalid write access to object (read-only object?)");
            put(0x00001002L,        "Invalid value for object");
            put(0x00001003L,        "Invalid read access to object (write-only object?)");

            put(0x00001FFFL,        "Unspecified NanoJ runtime error");
            put(0X00010004L,        "File not found (verify 2303h and 2304h)");
            put(0X00010005L,        "Directory not found (verify 2303h and 2304h)");
            put(0X00010006L,        "Invalid file name or directory (verify 2303h and 2304h)");
        }
    };

    /**
     * Keys are Long, so a code matches only when its numeric value equals an entry, and an unknown
     * 0x2000 gives "NanoJ error 0x2000".
     */
    public static String getErrorDescription(Long errorCode) {
        if (mapHexCode2Description.containsKey(errorCode)) {
            return mapHexCode2Description.get(errorCode);
        }

        return String.format("NanoJ error 0x%X", errorCode);
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private NanoJErrorCodes() {
        throw new AssertionError("Utility class" );
    }
}
