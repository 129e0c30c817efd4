package com.mitatro.jct.sampling.states;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sampling.SamplerDelegate;
import com.mitatro.jct.sampling.SamplerState;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A state capable of representing a sampler state and thus behavior.
 *
 */
public abstract class StateExecutable {

    private final Log log = LogFactory.getLog(getClass());

    protected SamplerDelegate samplerDelegate;


    public StateExecutable(SamplerDelegate samplerDelegate) {
        this.samplerDelegate = samplerDelegate;
    }

    /**
     * Most important method: Defines the behaviour of the state.
     *
     * @return The next state that was chosen, or ERROR if an exception occurred.
     */
    public SamplerState executeWithErrorHandling() {

        try {
            return execute();

        } catch (Throwable e) {
            // Example: a message "timeout" gives "An exception occured: timeout". A null message
            // gives just "An exception occured".
            String msg = "An exception occured" + (e.getMessage() != null ? ": " + e.getMessage() : "");
            error(msg, e);
            setErrorObjects(e, msg);
            return SamplerState.ERROR;
        }
    }


    /**
     * Returns the next state. Exceptions may escape; callers wanting the ERROR fallback use
     * executeWithErrorHandling.
     */
    public abstract SamplerState execute() throws JctProtocolException, JctResourceException;


    public abstract SamplerState getEnum();

    private String additionalLogString() {
        return " (from " + toString() + ")";
    }

    /**
     * Logs the message with debug level while appending additional info (class name).
     *
     * @param string
     */
    protected void debug(String string) {

        // The guard avoids building the concatenated string when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug(string + additionalLogString());
        }
    }

    /**
     * Logs the message with info level while appending additional info (class name).
     *
     * @param string
     */
    protected void info(String string) {

        log.info(string + additionalLogString());
    }

    /**
     * Logs the message with error level while appending additional info (class name).
     *
     * @param string
     */
    protected void error(String string, Throwable e) {
        log.error(string + additionalLogString(), e);
    }

    /**
     * Sets the sampler's error exception and error message objects. They will be consumed further by the API.
     *
     * @param exception
     * @param message
     */
    private void setErrorObjects(Throwable exception, String message) {
        info("Setting error objects");
        if (exception != null) {
            samplerDelegate.setErrorExceptionOptional(Optional.of(exception));
        }
        if (message != null) {
            samplerDelegate.setErrorMessageOptional(Optional.of(message));
        }
    }
}
