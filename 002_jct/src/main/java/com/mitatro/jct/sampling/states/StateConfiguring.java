/*
 * Abstract sampler state that always reports CONFIGURING as its enum value; subclasses supply
 * execute() to choose the next state.
 */
package com.mitatro.jct.sampling.states;

import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

public abstract class StateConfiguring extends StateExecutable {

    public StateConfiguring(SamplerDelegate samplerDelegate) {
        super(samplerDelegate);
    }

    @Override
    public SamplerState getEnum() {
        return SamplerState.CONFIGURING;
    }
}
