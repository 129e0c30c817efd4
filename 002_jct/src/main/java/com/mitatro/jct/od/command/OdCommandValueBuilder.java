package com.mitatro.jct.od.command;

import com.mitatro.jct.od.command.OdCommandValue.ValueType;
import com.mitatro.jct.od.enums.EntryDataType;

import java.util.Optional;

/**
 * Each factory fills exactly one value Optional and sets the matching ValueType. A null value
 * throws from Optional.of, and a null data type is stored as empty.
 */
public class OdCommandValueBuilder {

	/**
	 * Do not instantiate this utility class.
	 */
	private OdCommandValueBuilder() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Builds a new OD command value holding a string value.
	 * 
	 * @param stringValue The string value.
	 * @param asHexadecimal Specifies if the passed string should be encoded as hexadecimal value, e.g. "A" would become "41".
	 * @param dataType The data type of the value.
	 * @return A new OD command value holding a string value.
	 */
	public static OdCommandValue buildWithStringValue(String stringValue, boolean asHexadecimal, EntryDataType dataType) {
		// Encoding happens before wrapping, so the stored string is the hexadecimal form.
		if (asHexadecimal)
			stringValue = toHexadecimal(stringValue);
		return new OdCommandValue(ValueType.STRING, Optional.of(stringValue), Optional.empty(), Optional.empty(), Optional.empty(), Optional.ofNullable(dataType));
	}

	/**
	 * Builds a new OD command value holding a long value.
	 * 
	 * @param longValue The long value.
	 * @param dataType The data type of the value.
	 * @return A new OD command value holding a long value.
	 */
	public static OdCommandValue buildWithLongValue(Long longValue, EntryDataType dataType) {
		return new OdCommandValue(ValueType.NUMBER, Optional.empty(), Optional.of(longValue), Optional.empty(), Optional.empty(), Optional.ofNullable(dataType));
	}

	/**
	 * Builds a new OD command value holding a float value.
	 * 
	 * @param floatValue The float value.
	 * @param dataType The data type of the value.
	 * @return A new OD command value holding a float value.
	 */
	public static OdCommandValue buildWithFloatValue(Float floatValue, EntryDataType dataType) {
		return new OdCommandValue(ValueType.FLOAT, Optional.empty(), Optional.empty(), Optional.of(floatValue), Optional.empty(), Optional.ofNullable(dataType));
	}

	/**
	 * Builds a new OD command value holding a raw value (without data type).
	 * 
	 * @param rawValue The raw value (must not be {@code null}).
	 * @return A new OD command value holding a raw value.
	 */
	public static OdCommandValue buildWithRawValue(Long rawValue) {
		// A raw value never carries a data type.
		return new OdCommandValue(ValueType.RAW, Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(rawValue), Optional.empty());
	}

	/**
	 * Converts a string to a hexadecimal string (e.g. "a" = "61").
	 * 
	 * @param strAscii Specifies the string to get converted to hexadecimal.
	 * @return Return the converted string.
	 */
	private static String toHexadecimal(String strAscii) {
		char[] chs = strAscii.toCharArray();
		StringBuilder retVal = new StringBuilder();

		for (char ch : chs) {
			retVal.append(String.format("%02X", (int) ch));
		}

		return retVal.toString();
	}
}
