package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

/**
 * This class represents the state of the trigger. It can decide when the trigger condition is fulfilled.
 *
 */
public class TriggerState {

    /**
     * state latches: once true it stays true until reset. reset does not clear
     * previousValueOptional.
     */
    private Trigger triggerCondition;
    protected boolean state = false;
    private Optional<Long> previousValueOptional = Optional.empty();

    public TriggerState(Trigger triggerCondition) {
        this.triggerCondition = triggerCondition;
        reset();
    }

    public void reset() {
        this.state = false;
    }

    /**
     * Is the trigger already "on" or does it need more information to evaluate?
     *
     * @return true, if more data is needed
     */
    public boolean needsData() {
        if (state) {
            return false;
        } else {
            // Triggers without an address, such as NEVER and IMMEDIATE, never need data.
            return triggerCondition.hasOdAddress();
        }
    }

    public Optional<OdAddress> needsDataFromAddress() {
        if (!needsData()) {
            return Optional.empty();
        }
        OdAddress address = triggerCondition.getOdAddress();
        if (address == null) {
            return Optional.empty();
        } else {
            return Optional.of(address);
        }
    }

    /**
     * @return true, when the trigger on state is reached
     */
    public boolean evaluate(long newValue) {
        if (triggerCondition.evaluate(previousValueOptional, newValue)) {
            state = true;
        }
        // The previous value is updated only after evaluating, so change-based types compare
        // against the prior sample.
        previousValueOptional = Optional.of(newValue);
        return state;
    }

    /**
     * Evaluate the trigger without any data.
     *
     * @return true, when the trigger on state is reached
     */
    public boolean evaluate() {
        if (needsData()) {
            throw new JctUncheckedException("Need data from " + triggerCondition.getOdAddress());
        }
        // 0 serves as a placeholder value. It is also stored as the previous value.
        return evaluate(0);
    }
}
