/*
 * Sampler state used after a failure. It blocks on the delegate for external requests and only
 * moves on toward IDLE or DISPOSING.
 */
package com.mitatro.jct.sampling.states;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

public class StateError extends StateExecutable {

    public StateError(SamplerDelegate samplerDelegate) {
        super(samplerDelegate);
    }

    @Override
public SamplerState execute() throws JctProtocolException, JctResourceException {
        // Loops because a request matching no case, through the default branch, is skipped and the
        // next request is awaited.
        while (true) {
            SamplerState requestedState = samplerDelegate.waitForExternalRequest();

            switch (requestedState) {
                case DISPOSED:
                    return SamplerState.DISPOSING;

                // An ARMED request is not armed directly from here; both IDLE and ARMED lead back
                // to IDLE first.
                case IDLE:
                case ARMED:
                    return SamplerState.IDLE;

                case CONFIGURING:
                case SAMPLING:
                case DISPOSING:
                case ERROR:
                    // Under executeWithErrorHandling this unchecked exception is caught as a
                    // Throwable, logged and turned into ERROR again.
                    throw new JctUncheckedException("Invalid state requested state: " + requestedState);

                default:
                break;
            }
        }
    }

    @Override
    public SamplerState getEnum() {

        return SamplerState.ERROR;
    }

}
