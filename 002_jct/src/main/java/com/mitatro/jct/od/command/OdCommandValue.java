package com.mitatro.jct.od.command;

import com.mitatro.jct.od.enums.EntryDataType;

import java.util.Optional;

/**
 * Immutable value of an OD command. Values made by OdCommandValueBuilder fill only the Optional
 * that matches valueType. The constructor checks nothing, so direct callers may pass any
 * combination.
 */
public class OdCommandValue {

	/**
	 * Type of the value that is stored within this object.
	 * 
	 */
	public static enum ValueType {
		/** The value type of this object cannot be determined. */
		UNKNOWN,
		/** The value of this object is a string value. */
		STRING,
		/** The value of this object is a raw value. */
		RAW,
		/** The value of this object is a number value. */
		NUMBER,
		/** The value of this object is a float value. */
		FLOAT
	}

	private final ValueType valueType;

	private final Optional<String> stringValue;

	private final Optional<Long> longValue;

	private final Optional<Float> floatValue;

	/**
	 * Raw values use the same Long type as longValue and are told apart only by ValueType RAW.
	 * Values built by the builder never give them a data type.
	 */
	private final Optional<Long> rawValue;

	private final Optional<EntryDataType> dataType;

	public OdCommandValue(ValueType valueType, Optional<String> stringValue, Optional<Long> longValue, Optional<Float> floatValue, Optional<Long> rawValue, Optional<EntryDataType> dataType) {
		this.valueType = valueType;
		this.stringValue = stringValue;
		this.longValue = longValue;
		this.floatValue = floatValue;
		this.rawValue = rawValue;
		this.dataType = dataType;
	}

	/**
	 * Returns the type of the value, stored within this object.
	 * 
	 * @return The type of the value, stored within this object.
	 */
	public ValueType getValueType() {
		return this.valueType;
	}

	/**
	 * Returns the optional String value of this object.
	 * 
	 * @return The optional String value of this object.
	 */
	public Optional<String> getStringValue() {
		return this.stringValue;
	}

	/**
	 * Returns the optional Long value of this object.
	 * 
	 * @return The optional Long value of this object.
	 */
	public Optional<Long> getLongValue() {
		return this.longValue;
	}

	/**
	 * Returns the optional Float value of this object.
	 * 
	 * @return The optional Float value of this object.
	 */
	public Optional<Float> getFloatValue() {
		return this.floatValue;
	}

	/**
	 * Returns the optional raw value of this object.
	 * 
	 * @return The optional raw value of this object.
	 */
	public Optional<Long> getRawValue() {
		return this.rawValue;
	}

	/**
	 * Returns the data type of this OD command value.
	 * 
	 * @return The data type of this OD command value.
	 */
	public Optional<EntryDataType> getDataType() {
		return this.dataType;
	}
}
