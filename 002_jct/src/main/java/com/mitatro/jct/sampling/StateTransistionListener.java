/*
 * Callback receiving the old and the new SamplerState of a transition.
 */
package com.mitatro.jct.sampling;

@FunctionalInterface
public interface StateTransistionListener {
    void accept(SamplerState oldState, SamplerState newState);
}
