package com.mitatro.jct.profinet;

/**
 * Opening a Profinet adapter takes no settings, so all parameters are equal.
 */
public class ProfinetParameters {

    @Override
    public int hashCode() {
        return ProfinetParameters.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProfinetParameters;
    }
}
