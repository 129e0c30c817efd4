package com.mitatro.jct.od.command;

import com.mitatro.jct.od.enums.EntryDataType;

/**
 * Parses string to a {@link OdCommandValue} instance.
 *
 * Optimal would be to parse text to a number already in {@link OdCommandParser}.
 * But the number must be interpreted differently for difference data types (especially float).
 * Therefore parsing must be done at a later time, when the data type has already been looked up.
 */
public class OdCommandDataParser {

  /**
   * Parses the given string into number.
   *
   * Hexadecimal with 0x prefix is allowed.
   * The number is only parsed, if the string contains an actual number. Otherwise returns a String.
   *
   * @param stringValue read from def file
   * @param entryDataType read from od meta data or by checking device (raw values only)
   * @return parsed value
   */
  public static OdCommandValue parseValue(String stringValue, EntryDataType entryDataType) {
    long valueLong;
    try {
      // Float.parseFloat does not accept a plain 0x prefix, so for REAL32 an input like "0x10"
      // becomes a string value.
      if (entryDataType.equals(EntryDataType.REAL32)) {
        float valueFloat = Float.parseFloat(stringValue);
        return OdCommandValueBuilder.buildWithFloatValue(valueFloat, entryDataType);
      } else {
        // Only a lowercase 0x selects hexadecimal. Values outside the signed 64-bit range, or
        // "1.5" for an integer type, are not numbers here and come back as string values.
        if (stringValue.startsWith("0x")) {
          valueLong = Long.parseLong(stringValue.substring(2), 16);
        } else {
          valueLong = Long.parseLong(stringValue);
        }
      }
    } catch (NumberFormatException e) {
      // Not a number
      return OdCommandValueBuilder.buildWithStringValue(stringValue, false, entryDataType);
    }
    // Was parsed as number
    return OdCommandValueBuilder.buildWithLongValue(valueLong, entryDataType);
  }

  private OdCommandDataParser() {
    throw new AssertionError("Utility class");
  }
}
