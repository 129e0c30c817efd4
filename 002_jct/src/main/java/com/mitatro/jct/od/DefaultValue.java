/*
 * Holds up to three optional default values, one each for long, float and string, each empty until
 * its own setter runs.
 */
package com.mitatro.jct.od;

import java.util.Optional;

public class DefaultValue {
    private Optional<Long> defaultValueLong = Optional.empty();
    private Optional<Float> defaultValueFloat = Optional.empty();
    private Optional<String> defaultValueString = Optional.empty();
    
    public Optional<Float> getDefaultValueFloat() {
        return defaultValueFloat;
    }
    public void setDefaultValueFloat(float defaultValueFloat) {
        this.defaultValueFloat = Optional.of(defaultValueFloat);
    }
    public Optional<Long> getDefaultValueLong() {
        return defaultValueLong;
    }
    /**
     * Optional.of throws NullPointerException, so a null Long fails here instead of clearing the
     * value.
     */
    public void setDefaultValueLong(Long defaultValueLong) {
        this.defaultValueLong = Optional.of(defaultValueLong);
    }

    public Optional<String> getDefaultValueString() {
        return defaultValueString;
    }
    public void setDefaultValueString(String defaultValueString) {
        this.defaultValueString = Optional.of(defaultValueString);
    }
}
