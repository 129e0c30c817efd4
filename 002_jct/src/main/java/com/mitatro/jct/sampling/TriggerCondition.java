/*
 * Describes when sampling should start: a type plus, depending on the type, an object dictionary
 * address with either a threshold value or a bit number. The static factories decide which fields
 * are set, and evaluate tests one sample against the condition, given the previous sample when
 * there is one. Edge and change types need that previous sample and return false without it, so
 * they can never fire on the first sample. equals and hashCode compare all four fields.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TriggerCondition {
	/**
	 * Private, so the factories guarantee that at most one of value and bitNumber is non-null.
	 */
	private TriggerCondition(Type type, OdAddress odAddress, Long value, Integer bitNumber) {
		this.type = type;
		this.value = value;
		this.odAddress = odAddress;
		this.bitNumber = bitNumber;
	}

	/**
	 * Never and Immediate carry no address, so hasOdAddress is false for them and no samples are
	 * needed to evaluate them.
	 */
	public static TriggerCondition Never() {
		return noArguments(Type.Never);
	}

	public static TriggerCondition Immediate() {
		return noArguments(Type.Immediate);
	}

	/**
	 * The bit number is used as a shift distance in getBit, where Java takes long shifts modulo
	 * 64, so 64 behaves like bit 0.
	 */
	public static TriggerCondition OnBitSet(OdAddress odAddress, int bitNumber) {
		return bitBased(Type.OnBitSet, odAddress, bitNumber);
	}

	public static TriggerCondition OnBitNotSet(OdAddress odAddress, int bitNumber) {
		return bitBased(Type.OnBitNotSet, odAddress, bitNumber);
	}

	public static TriggerCondition OnBitRaising(OdAddress odAddress, int bitNumber) {
		return bitBased(Type.OnBitRaising, odAddress, bitNumber);
	}

	public static TriggerCondition OnBitFalling(OdAddress odAddress, int bitNumber) {
		return bitBased(Type.OnBitFalling, odAddress, bitNumber);
	}

	public static TriggerCondition OnBitChange(OdAddress odAddress, int bitNumber) {
		return bitBased(Type.OnBitChange, odAddress, bitNumber);
	}

	public static TriggerCondition OnValueBigger(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueBigger, odAddress, value);
	}

	public static TriggerCondition OnValueBiggerOrEqual(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueBiggerOrEqual, odAddress, value);
	}

	public static TriggerCondition OnValueSmaller(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueSmaller, odAddress, value);
	}

	public static TriggerCondition OnValueSmallerOrEqual(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueSmallerOrEqual, odAddress, value);
	}

	public static TriggerCondition OnValueEqual(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueEqual, odAddress, value);
	}

	public static TriggerCondition OnValueNotEqual(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueNotEqual, odAddress, value);
	}

	/**
	 * The sign of value selects the direction; see evaluate.
	 */
	public static TriggerCondition OnValueChangeOneDirection(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueChangeOneDirection, odAddress, value);
	}

	public static TriggerCondition OnValueChangeAnyDirection(OdAddress odAddress, long value) {
		return valueBased(Type.OnValueChangeAnyDirection, odAddress, value);
	}

	private static TriggerCondition noArguments(Type type) {
		return new TriggerCondition(type, null, null, null);
	}

	private static TriggerCondition valueBased(Type type, OdAddress odAddress, Long value) {
		return new TriggerCondition(type, odAddress, value, null);
	}

	private static TriggerCondition bitBased(Type type, OdAddress odAddress, Integer bitNumber) {
		return new TriggerCondition(type, odAddress, null, bitNumber);
	}

	@Getter
	private Type type;

	public enum Type {
		Never,
		Immediate,
		OnBitSet,
		OnBitNotSet,
		OnBitRaising,
		OnBitFalling,
		OnBitChange,
		OnValueBigger,
		OnValueBiggerOrEqual,
		OnValueSmaller,
		OnValueSmallerOrEqual,
		OnValueEqual,
		OnValueNotEqual,
		OnValueChangeOneDirection,
		OnValueChangeAnyDirection
	}

	// can be null
	@Getter(AccessLevel.NONE)
	private OdAddress odAddress;

	/**
	 * SamplerStateMachine uses this to decide whether it must request samples at all.
	 */
	public boolean hasOdAddress() {
		return odAddress != null;
	}

	public OdAddress getOdAddress() {
		return odAddress;
	}

	// can be null
	@Getter(AccessLevel.NONE)
	private Integer bitNumber;

	public Integer getBitNumber() {
		return bitNumber;
	}

	public boolean hasBitNumber() {
		return bitNumber != null;
	}

	// can be null
	@Getter(AccessLevel.NONE)
	private Long value;

	public Long getValue() {
		return value;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * Evaluates the trigger condition on the current value.
	 * @param previousValueOptional the value used with edge triggers mainly (in other cases you can pass {@link Optional#empty()} )
	 * @param currentValue the value that has been read from the drive
	 * @return whether the trigger should fire for this value
	 */
	public boolean evaluate(Optional<Long> previousValueOptional, long currentValue) {
		switch (type) {
			case Never:
				return false;
			case Immediate:
				return true;
			case OnValueEqual:
				// value is unboxed here; it is only set for the OnValue types, which are the only
				// ones that read it.
				return currentValue == value;
			case OnValueNotEqual:
				return currentValue != value;
			case OnValueSmaller:
				return currentValue < value;
			case OnValueSmallerOrEqual:
				return currentValue <= value;
			case OnValueBigger:
				return currentValue > value;
			case OnValueBiggerOrEqual:
				return currentValue >= value;
			case OnValueChangeOneDirection:
				// The first sample after arming has no previous value, so it can only set the
				// baseline.
				if (!previousValueOptional.isPresent()) {
					return false;
				}
				// sign-dependent arguments
				if (value > 0) {
					// With value 10 and previous 100, current 115 gives a difference of 15 and
					// fires, 108 gives 8 and does not; value -10 with current 85 gives -15 < -10
					// and fires. Value 0 takes the else branch and fires on any decrease.
					return ((currentValue - previousValueOptional.get()) > value);
				} else {
					return ((currentValue - previousValueOptional.get()) < value);
				}
			case OnValueChangeAnyDirection:
				if (!previousValueOptional.isPresent()) {
					return false;
				}
				// The threshold's sign is ignored and the change must be strictly larger: value
				// -5, previous 20, current 14 gives 6 > 5 and fires, while a change of exactly 5
				// does not.
				return Math.abs(previousValueOptional.get() - currentValue) > Math.abs(value);
			case OnBitSet:
				// Level triggers look only at the current sample, so they can fire on the first
				// one.
				return getBit(currentValue, bitNumber);
			case OnBitNotSet:
				return !getBit(currentValue, bitNumber);
			case OnBitChange:
				if (!previousValueOptional.isPresent()) {
					return false;
				}
				// True whenever the bit differs between the two samples, in either direction.
				return getBit(previousValueOptional.get(), bitNumber) ^ getBit(currentValue, bitNumber);
			case OnBitFalling:
				if (!previousValueOptional.isPresent()) {
					return false;
				}
				// Bit 2, previous 4 (0b100), current 0: set before, clear now, so it fires.
				return getBit(previousValueOptional.get(), bitNumber) && !getBit(currentValue, bitNumber);
			case OnBitRaising:
				if (!previousValueOptional.isPresent()) {
					return false;
				}
				return !getBit(previousValueOptional.get(), bitNumber) && getBit(currentValue, bitNumber);
			default:
				// Thrown for any Type constant not handled above.
				throw new JctUncheckedException("Type is not supported by evaluate: " + type);
		}
	}

	private boolean getBit(Long value, int bit) {
		// Bit 3 gives the mask 8; value 12 (0b1100) has it set, value 4 does not.
		return (value & (1L << (bit))) != 0;
	}

	@Override
	public String toString() {
		// Reflection lists all fields, including the null ones for the unused arguments.
		return ToStringBuilder.reflectionToString(this).toString();
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal conditions hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bitNumber == null) ? 0 : bitNumber.hashCode());
		result = prime * result + ((odAddress == null) ? 0 : odAddress.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TriggerCondition other = (TriggerCondition) obj;
		// Each field is compared null-safely, so two conditions that both leave a field unset
		// still match on it.
		if (bitNumber == null) {
			if (other.bitNumber != null)
				return false;
		} else if (!bitNumber.equals(other.bitNumber))
			return false;
		if (odAddress == null) {
			if (other.odAddress != null)
				return false;
		} else if (!odAddress.equals(other.odAddress))
			return false;
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
}
