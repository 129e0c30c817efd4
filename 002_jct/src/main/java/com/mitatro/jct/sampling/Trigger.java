/*
 * Describes a condition on a channel's value: a Type plus, depending on the type, an address and
 * either a comparison value or a bit number. The static factories fill only the fields their type
 * uses and leave the others null. evaluate keeps no history of its own; the caller passes the
 * previous value (empty for the first one) together with the current value. Types that compare
 * against a previous value return false until one exists. equals and hashCode cover all four
 * fields.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Trigger {
    public enum Type {
        NEVER,
        IMMEDIATE,

        ON_BIT_SET,
        ON_BIT_NOT_SET,
        ON_BIT_RAISING,
        ON_BIT_FALLING,
        ON_BIT_CHANGE,

        ON_VALUE_BIGGER,
        ON_VALUE_BIGGER_OR_EQUAL,
        ON_VALUE_SMALLER,
        ON_VALUE_SMALLER_OR_EQUAL,
        ON_VALUE_EQUAL,
        ON_VALUE_NOT_EQUAL,
        ON_VALUE_CHANGE_ONE_DIRECTION,
        ON_VALUE_CHANGE_ANY_DIRECTION,
    }

    private Type type;
    private OdAddress odAddress;
    /**
     * Set only by the bit-based factories; null otherwise.
     */
    private Integer bitNumber;
    /**
     * Set only by the value-based factories; null otherwise.
     */
    private Long value;

    /**
     * Performs no checks. evaluate unboxes value or bitNumber for the types that use them, so a
     * null there throws NullPointerException when evaluated.
     */
    public Trigger(Type type, OdAddress odAddress, Long value, Integer bitNumber) {
        super();
        this.type = type;
        this.value = value;
        this.odAddress = odAddress;
        this.bitNumber = bitNumber;
    }

    public static Trigger never() {
        return noArguments(Type.NEVER);
    }

    public static Trigger immediate() {
        return noArguments(Type.IMMEDIATE);
    }

    public static Trigger onBitSet(OdAddress odAddress, int bitNumber) {
        return bitBased(Type.ON_BIT_SET, odAddress, bitNumber);
    }

    public static Trigger onBitNotSet(OdAddress odAddress, int bitNumber) {
        return bitBased(Type.ON_BIT_NOT_SET, odAddress, bitNumber);
    }

    public static Trigger onBitRaising(OdAddress odAddress, int bitNumber) {
        return bitBased(Type.ON_BIT_RAISING, odAddress, bitNumber);
    }

    public static Trigger onBitFalling(OdAddress odAddress, int bitNumber) {
        return bitBased(Type.ON_BIT_FALLING, odAddress, bitNumber);
    }

    public static Trigger onBitChange(OdAddress odAddress, int bitNumber) {
        return bitBased(Type.ON_BIT_CHANGE, odAddress, bitNumber);
    }

    public static Trigger onValueBigger(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_BIGGER, odAddress, value);
    }

    public static Trigger onValueBiggerOrEqual(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_BIGGER_OR_EQUAL, odAddress, value);
    }

    public static Trigger onValueSmaller(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_SMALLER, odAddress, value);
    }

    public static Trigger onValueSmallerOrEqual(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_SMALLER_OR_EQUAL, odAddress, value);
    }

    public static Trigger onValueEqual(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_EQUAL, odAddress, value);
    }

    public static Trigger onValueNotEqual(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_NOT_EQUAL, odAddress, value);
    }

    public static Trigger onValueChangeOneDirection(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_CHANGE_ONE_DIRECTION, odAddress, value);
    }

    public static Trigger onValueChangeAnyDirection(OdAddress odAddress, long value) {
        return valueBased(Type.ON_VALUE_CHANGE_ANY_DIRECTION, odAddress, value);
    }

    /**
     * Used for NEVER and IMMEDIATE, which ignore every input.
     */
    private static Trigger noArguments(Type type) {
        return new Trigger(type, null, null, null);
    }

    private static Trigger valueBased(Type type, OdAddress odAddress, Long value) {
        return new Trigger(type, odAddress, value, null);
    }

    private static Trigger bitBased(Type type, OdAddress odAddress, Integer bitNumber) {
        return new Trigger(type, odAddress, null, bitNumber);
    }

    public Type getType() {
        return type;
    }

    public boolean hasOdAddress() {
        return odAddress != null;
    }

    public OdAddress getOdAddress() {
        return odAddress;
    }

    public Integer getBitNumber() {
        return bitNumber;
    }

    public boolean hasBitNumber() {
        return bitNumber != null;
    }

    public Long getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }

    /**
     * For the value types, the Long field is unboxed and compared with currentValue;
     * previousValueOptional is read only by the change and edge types.
     */
    public boolean evaluate(Optional<Long> previousValueOptional, long currentValue) {
        switch (type) {
        case NEVER:
            return false;
        case IMMEDIATE:
            return true;

        // Value based
        case ON_VALUE_EQUAL:
            return currentValue == value;
        case ON_VALUE_NOT_EQUAL:
            return currentValue != value;
        case ON_VALUE_SMALLER:
            return currentValue < value;
        case ON_VALUE_SMALLER_OR_EQUAL:
            return currentValue <= value;
        case ON_VALUE_BIGGER:
            return currentValue > value;
        case ON_VALUE_BIGGER_OR_EQUAL:
            return currentValue >= value;

        // Previous value based
        case ON_VALUE_CHANGE_ONE_DIRECTION:
            if (!previousValueOptional.isPresent()) {
                return false;
            }
            // The sign of value selects the direction, and the change must strictly exceed it.
            // With value 5, the sequence 10 then 16 fires (change 6); with value -5, the sequence
            // 10 then 4 fires (change -6). A value of 0 takes the else branch, so any decrease
            // fires.
            if (value > 0) {
                return (currentValue - previousValueOptional.get()) > value;
            } else {
                return (currentValue - previousValueOptional.get()) < value;
            }
        case ON_VALUE_CHANGE_ANY_DIRECTION:
            if (!previousValueOptional.isPresent()) {
                return false;
            }
            // Direction is ignored here. With value 3 or -3, the sequence 10 then 6 fires (change
            // 4), while a change of exactly 3 does not.
            return Math.abs(previousValueOptional.get() - currentValue) > Math.abs(value);

        // Bit
        case ON_BIT_SET:
            // Tests only the current value, so it stays true for every sample while the bit is
            // set, unlike the edge types below.
            return getBit(currentValue, bitNumber);
        case ON_BIT_NOT_SET:
            return !getBit(currentValue, bitNumber);

        // Bit with internal state
        case ON_BIT_CHANGE:
            if (!previousValueOptional.isPresent()) {
                return false;
            }
            // XOR is true when the bit differs between the previous and the current value.
            return getBit(previousValueOptional.get(), bitNumber) ^ getBit(currentValue, bitNumber);
        case ON_BIT_FALLING:
            if (!previousValueOptional.isPresent()) {
                return false;
            }
            return getBit(previousValueOptional.get(), bitNumber) && !getBit(currentValue, bitNumber);
        case ON_BIT_RAISING:
            if (!previousValueOptional.isPresent()) {
                return false;
            }
            return !getBit(previousValueOptional.get(), bitNumber) && getBit(currentValue, bitNumber);
        default:
            // Every Type constant has a case above, so this is reached only if a constant is added
            // without one.
            throw new JctUncheckedException("Type is not supported by evaluate: " + type);
        }
    }

    private boolean getBit(Long value, int bit) {
        // Example: value 5 (binary 101) with bit 2 masks with 4 and returns true. Java uses only
        // the low six bits of a long shift count, so bit 64 tests bit 0.
        return (value & (1l << bit)) != 0l;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, including the nulls of unused fields.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal triggers get equal hash
        // codes.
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
        Trigger other = (Trigger) obj;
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
        // Enum constants are singletons, so identity comparison is enough.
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
