/*
 * Resting sampler state that blocks on the delegate until an external request arrives. It maps
 * ARMED and DISPOSED to the next state and rejects every other request except IDLE.
 */
package com.mitatro.jct.sampling.states;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

public class StateIdle extends StateExecutable {

    public StateIdle(SamplerDelegate samplerDelegate) {
        super(samplerDelegate);
    }

    @Override
    public SamplerState execute() throws JctProtocolException {
        while (true) {
            SamplerState requestedState = samplerDelegate.waitForExternalRequest();

            switch (requestedState) {
                case ARMED:
                    // Arming goes through CONFIGURING first rather than straight to ARMED.
                    return SamplerState.CONFIGURING;

                case DISPOSED:
                    return SamplerState.DISPOSING;

                case IDLE:
                    // A repeated IDLE request is ignored, and the loop waits for the next one.
                    continue;

                default:
                    // SAMPLING, ERROR and any other request end up here.
                    throw new JctUncheckedException("Invalid state requested: " + requestedState);

            }
        }
    }


    @Override
    public SamplerState getEnum() {
        return SamplerState.IDLE;
    }

}
