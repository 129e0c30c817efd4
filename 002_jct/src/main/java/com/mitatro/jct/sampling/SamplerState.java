/*
 * Lifecycle states a sampler can be in, as passed to StateTransistionListener.
 */
package com.mitatro.jct.sampling;

public enum SamplerState {
    IDLE,
    ARMED,
    DISPOSED,
    CONFIGURING,
    SAMPLING,
    ERROR,
    DISPOSING
}
