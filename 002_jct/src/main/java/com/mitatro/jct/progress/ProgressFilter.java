/*
 * Throttles progress updates before passing them to the wrapped sink listener. A state is
 * forwarded if it is a completion state (current equals expected), if nothing has been forwarded
 * yet, if its percentage rose by at least delayInPercent since the last forwarded state, or if at
 * least delayInMs passed since then. A threshold of zero or less turns its test off, so with both
 * at zero only the first and completion states pass. The clock can be replaced through
 * setTimeSupplier.
 */
package com.mitatro.jct.progress;

import com.mitatro.jct.exceptions.JctAbortException;

import java.util.function.Supplier;

public class ProgressFilter implements ProgressListener {

    private ProgressListener sink;
    private ProgressState lastForwardedState;
    private long lastForwardedTime;
    private Supplier<Long> timeSupplier = () -> System.currentTimeMillis();
    private double delayInPercent = 0;
    private long delayInMs = 0;

    public ProgressFilter(ProgressListener sink) {
        super();
        this.sink = sink;
    }

    @Override
    public void accept(ProgressState state) throws JctAbortException {
        long now = timeSupplier.get(); // sample time once per accept
        if (shouldForward(state, now)) {
            sink.accept(state);
            // The state and time are recorded only after the sink returns, so a sink that throws
            // JctAbortException leaves the previous reference point in place.
            lastForwardedState = state;
            lastForwardedTime = now;
        }
    }
    
    private boolean shouldForward(ProgressState state, long now) {

        /* Always forward completion states, even if the delay conditions are not met. */
        if (state.getCurrent() == state.getExpected()) {
            return true;
        }
        
        /* Always forward the first state even if the delay conditions are not met. */
        if (lastForwardedState == null) {
            return true;
        }

        if (delayInPercent > 0) {
            double lastPercent = getProcessPercent(lastForwardedState);
            double currentPercent = getProcessPercent(state);
            // With delayInPercent 5 and the last forwarded state at 10/100 (10 %), a state at
            // 14/100 gives a difference of 4 and is held back, while 15/100 passes.
            if (currentPercent - lastPercent >= delayInPercent) {
                return true;
            }
        }

        // With delayInMs 500 and the last forward at time 1000, a state at 1499 is dropped and one
        // at 1500 is forwarded.
        if (delayInMs > 0 && now - lastForwardedTime >= delayInMs) {
            return true;
        }
        
        return false;
    }

    private double getProcessPercent(ProgressState state) {
        // This guards the division, so a zero-expected state counts as 0 percent.
        if (state.getExpected() == 0) {
            return 0;
        }
        return 100.0 * state.getCurrent() / state.getExpected();
    }

    public double getDelayInPercent() {
        return delayInPercent;
    }

    public void setDelayInPercent(double delayInPercent) {
        this.delayInPercent = delayInPercent;
    }

    public long getDelayInMs() {
        return delayInMs;
    }

    public void setDelayInMs(long delayInMs) {
        this.delayInMs = delayInMs;
    }

    public void setTimeSupplier(Supplier<Long> timeSupplier) {
        this.timeSupplier = timeSupplier;
    }
}
