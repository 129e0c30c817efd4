/*
 * Final sampler state. Its execute() returns DISPOSED at once, without asking the delegate for an
 * external request, and getEnum() also reports DISPOSED, so running it again changes nothing.
 */
package com.mitatro.jct.sampling.states;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

public class StateDisposed extends StateExecutable {

    public StateDisposed(SamplerDelegate samplerDelegate) {
        super(samplerDelegate);
    }

    @Override
    public SamplerState execute() throws JctProtocolException, JctResourceException {
        // once disposed it will stay disposed
        return SamplerState.DISPOSED;
    }

    @Override
    public SamplerState getEnum() {
        return SamplerState.DISPOSED;
    }

}
