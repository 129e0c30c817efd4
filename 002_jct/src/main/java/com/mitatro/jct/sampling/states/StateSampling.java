/*
 * Abstract sampler state that always reports SAMPLING as its enum value; subclasses supply
 * execute() to choose the next state.
 */
package com.mitatro.jct.sampling.states;

import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

public abstract class StateSampling extends StateExecutable {

    public StateSampling(SamplerDelegate samplerDelegate) {
        super(samplerDelegate);
    }

    @Override
    public SamplerState getEnum() {
        return SamplerState.SAMPLING;
    }
}
