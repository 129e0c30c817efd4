/*
 * Base class for a sampler driven by a state machine that runs on its own thread; nothing runs
 * until a subclass calls startStateMachineThread. Callers edit a requested configuration under
 * configurationLock, post a target state with requestState, and block in waitForState. On each
 * step the thread runs the current state object, freezes the configuration when it enters
 * CONFIGURING and validates the transition. It then installs the next state object and notifies
 * listeners and waiters.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.sampling.states.StateExecutable;
import com.mitatro.jct.sampling.states.StateIdle;
import com.mitatro.jct.utils.Disposable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SamplerDelegate implements Disposable {


	/**
	 * Guards configurationCommonRequested in every public setter and getter, and during its copy
	 * into configurationCommonActive.
	 */
	protected final Object configurationLock = new Object();
	private final ConfigurationCommonRequested configurationCommonRequested = new ConfigurationCommonRequested();
	/**
	 * Null until the thread first enters CONFIGURING, then replaced by a new snapshot on each
	 * entry.
	 */
	protected ConfigurationCommonActive configurationCommonActive;

	protected final OdDelegate odDelegate;

	private SampleListener sampleListener;
	private StateTransistionListener stateTransitionListener;

	/**
	 * Pending external request: requestState sets it, and the state machine thread sets it back to
	 * null once that state is reached. Null means nothing is pending.
	 */
	private SamplerState requestedStateDontReadMeDirectly = SamplerState.IDLE;
	private Object requestedStateSignal = new Object();

	private StateExecutable currentExecutableState;

	private static class AwaitedState {
		public volatile SamplerState state;
	}

	/**
	 * waitForState stores the target here, and notifyWaitingForState sets it to null when the
	 * target is reached. Waiters judge success by reachedCounts, which is guarded by this object.
	 */
	protected final AwaitedState awaitedState = new AwaitedState();

	/**
	 * Counts every entry into each state. waitForState looks for a rise in the count, so a state
	 * entered and left again before the waiter wakes still counts as reached.
	 */
	private final Map<SamplerState, Long> reachedCounts = new EnumMap<>(SamplerState.class);

	protected Optional<Throwable> errorExceptionOptional = Optional.empty();
	protected Optional<String> errorMessageOptional = Optional.empty();

	protected static final long TIME_REFERENCE_DEFAULT_VALUE = 0L;
	/**
	 * The default 0 doubles as "unset", so a reference time of exactly 0 reads as not set.
	 */
	protected long timeReference = TIME_REFERENCE_DEFAULT_VALUE;

	private final Log log;

	/**
	 * Constructor for the SamplerDelegate. The state machine thread is started
	 * separately; sampling will not start until the request to do so has been
	 * registered.
	 *
	 */
	public SamplerDelegate(OdDelegate odDelegate) {
		log = LogFactory.getLog(getClass());
		currentExecutableState = new StateIdle(this);
		// No-op listeners mean the notify calls never meet a null listener.
		removeStateTransitionListener();
		removeSampleListener();

		this.odDelegate = odDelegate;
	}

	protected void startStateMachineThread() {
		new Thread(() -> {
			debug("Starting thread");
			// runs as long as this is alive
			while (currentExecutableState.getEnum() != SamplerState.DISPOSED) {
				// Each pass runs one step of the current state object. The loop ends once the
				// installed state object reports DISPOSED and its listeners and waiters have been
				// told.
				SamplerState previousState = currentExecutableState.getEnum();
				SamplerState newState = currentExecutableState.executeWithErrorHandling();
				debug(String.format("Transitioning from %s to %s", previousState, newState));
				if (newState == SamplerState.CONFIGURING) {
					// The snapshot is taken before the CONFIGURING state object is built, so
					// configuration changes made later apply only at the next entry into
					// CONFIGURING.
					freezeConfiguration();
				}
				// An invalid transition throws out of this lambda and ends the thread before the
				// new state object is installed.
				checkIfPerformedTransitionIsValid(previousState, newState);

				currentExecutableState = buildExecutableState(newState);

				if ((previousState == SamplerState.ERROR) && (newState != SamplerState.ERROR)) {
					// Leaving ERROR clears the stored exception and message, so the error getters
					// describe only a current error.
					resetErrorObjects();
				}

				synchronized (requestedStateSignal) {
					// Clearing only on a match keeps a request for another state pending until the
					// machine gets there.
					if (newState == requestedStateDontReadMeDirectly) {
						requestedStateDontReadMeDirectly = null;
					}
				}

				// Listeners run on this thread before waiters are woken, so a slow listener delays
				// waitForState callers.
				stateTransitionListener.accept(previousState, newState);
				notifyWaitingForState(newState);
			}
		}).start();
	}

	public void setPeriod(long periodMs) {
		synchronized (configurationLock) {
			configurationCommonRequested.setPeriodMs(periodMs);
		}
	}

	public long getPeriod() {
		synchronized (configurationLock) {
			return configurationCommonRequested.getPeriodMs();
		}
	}

	public void addChannel(OdAddress address) {
		synchronized (configurationLock) {
			configurationCommonRequested.getChannels().add(address);
		}
	}

	public void removeChannel(OdAddress address) {
		synchronized (configurationLock) {
			configurationCommonRequested.getChannels().remove(address);
		}
	}

	public void clearChannels() {
		synchronized (configurationLock) {
			configurationCommonRequested.getChannels().clear();
		}
	}

	public List<OdAddress> getSortedChannels() {
		synchronized (configurationLock) {
			return configurationCommonRequested.getSortedChannels();
		}
	}

	public int getNumberOfChannels() {
		synchronized (configurationLock) {
			return configurationCommonRequested.getChannels().size();
		}
	}

	public void setStartTrigger(Trigger trigger) {
		synchronized (configurationLock) {
			configurationCommonRequested.setStartTrigger(trigger);
		}
	}

	public SamplerState getCurrentState() {
		return currentExecutableState.getEnum();
	}

	public void changeState(SamplerState state, long timeoutMs) throws JctTimeoutException {
		// If the wait times out, the request stays pending and the machine may still reach the
		// state later.
		requestState(state);
		waitForState(state, timeoutMs);
	}

	public void requestState(SamplerState state) {
		// Only IDLE, ARMED and DISPOSED pass; the other states are entered by the state machine
		// itself.
		if (!isRequestable(state)) {
			throw new JctUncheckedException("Not a requestable state: " + state);
		}

		debug("requestState: " + state);

		// After disposal only another DISPOSED request is accepted.
		if ((getCurrentState() == SamplerState.DISPOSED) && (state != SamplerState.DISPOSED)) {
			throw new JctUncheckedException("This sampler has already been disposed");
		}

		synchronized (requestedStateSignal) {
			// Example: requesting IDLE while in IDLE stores nothing and calls the transition
			// listener with IDLE to IDLE on the caller's thread.
			if (getCurrentState() != state) {
				requestedStateDontReadMeDirectly = state;
				requestedStateSignal.notifyAll();
			} else {
				debug("already in: " + state);
				// report the unchanged state to the transition listener
				notifyStateTransitionListener(state, state);
			}
		}
	}

	/**
	 * Tells whether a state may be requested from outside.
	 *
	 * @param state
	 * @return true if the state can be requested.
	 */
	public boolean isRequestable(SamplerState state) {
		switch (state) {
		case IDLE:
		case ARMED: // fallthrough
		case DISPOSED: // fallthrough
			return true;
		default:
			return false;
		}
	}

	public void waitForState(SamplerState expectedState, long timeoutMs) throws JctTimeoutException {
		synchronized (awaitedState) {
			if (getCurrentState() == expectedState) {
				return;
			}

			awaitedState.state = expectedState;
			final long reachedBefore = reachedCounts.getOrDefault(expectedState, 0L);
			try {
				debug("waitForState: Waiting for transition to " + expectedState + " timeoutMs=" + timeoutMs);
				// A timeoutMs of 0 makes Object.wait wait with no limit. The wait repeats until the
				// expected state has been reached or the time is up.
				final long deadline = System.currentTimeMillis() + timeoutMs;
				while (reachedCounts.getOrDefault(expectedState, 0L) == reachedBefore) {
					// Example: with timeoutMs 1000 and a wake-up from another transition after 400
					// ms, about 600 ms remain for the next wait. Once no time remains, the call
					// throws.
					final long remainingMs = (timeoutMs == 0) ? 0 : deadline - System.currentTimeMillis();
					if ((timeoutMs != 0) && (remainingMs <= 0)) {
						throw new JctTimeoutException(
								"Timeout while waiting for state " + expectedState + " current state is " + getCurrentState());
					}
					// wait releases the awaitedState lock, which lets notifyWaitingForState update
					// the counts.
					awaitedState.wait(remainingMs);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new JctTimeoutException("Interrupted", e);
			}
		}
	}

	@Override
	public void dispose() {
		requestState(SamplerState.DISPOSED);
		try {
			// Gives the thread at most 5000 ms and only logs a timeout, so dispose returns without
			// a timeout exception even if disposal is unfinished.
			waitForState(SamplerState.DISPOSED, 5000L);
		} catch (JctTimeoutException e) {
			log.error("Timeout while trying to dispose the sampler: " + this, e);
		}
	}

	public void resetTimeReference() {
		timeReference = TIME_REFERENCE_DEFAULT_VALUE;
	}

	public void setSampleListener(SampleListener sampleListener) {
		this.sampleListener = sampleListener;
	}

	public void removeSampleListener() {
		this.sampleListener = (s) -> { /* do nothing */ };
	}

	public void setStateTransitionListener(StateTransistionListener stateTransitionListener) {
		this.stateTransitionListener = stateTransitionListener;
	}

	public void removeStateTransitionListener() {
		this.stateTransitionListener = (s1, s2) -> { /* do nothing */ };
	}

	public Optional<Throwable> getErrorException() {
		return errorExceptionOptional;
	}

	public Optional<String> getErrorMessage() {
		return errorMessageOptional;
	}

	protected void freezeConfiguration() {
		synchronized (configurationLock) {
			// Holding configurationLock stops setters from changing the request part-way through
			// the common snapshot and the subclass freeze.
			configurationCommonActive = new ConfigurationCommonActive(configurationCommonRequested);
			freezeLocalConfiguration();
		}
	}

	protected abstract void freezeLocalConfiguration();

	/**
	 * Called after every step, so a fresh state object is built even when the step returns the
	 * state it was already in.
	 */
	protected abstract StateExecutable buildExecutableState(SamplerState state);

	protected void notifyStateTransitionListener(SamplerState previousState, SamplerState newState) {
		debug(String.format("Notifying transition listener about transition from %s to %s", previousState.toString(),
				newState.toString()));
		stateTransitionListener.accept(previousState, newState);
	}

	protected void notifySampleListener(Sample sample) {
		debug("Notifying sampler listener about: " + sample);
		sampleListener.accept(sample);
	}

	public SamplerState waitForExternalRequest() throws JctTimeoutException {
		while (true) {
			synchronized (requestedStateSignal) {
				try {
					// The 10 ms timed wait means a request is still seen if its notifyAll came
					// before this wait began. The method loops until a request is pending and
					// never returns null.
					requestedStateSignal.wait(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new JctTimeoutException("Interrupted");
				}
			}
			final SamplerState currentValue = requestedStateDontReadMeDirectly;
			if (currentValue != null) {
				log.debug("waitForExternalRequest: got " + currentValue);
				return currentValue;
			}
			// otherwise retry everything
		}
	}

	public Optional<SamplerState> getExternalRequest() {
		final SamplerState currentValue = requestedStateDontReadMeDirectly;
		if (currentValue != null) {
			return Optional.of(currentValue);
		} else {
			return Optional.empty();
		}
	}

	private void notifyWaitingForState(SamplerState newState) {
		synchronized (awaitedState) {
			// Every state entered is counted, whether or not anyone is waiting for it.
			reachedCounts.merge(newState, 1L, Long::sum);
			if (awaitedState.state == newState) {
				debug("Notifying waiting waiting thread about new state " + newState);
				awaitedState.state = null;
			}
			// All waiters wake, and each one waits again if the count for its own state has not
			// grown.
			awaitedState.notifyAll();
		}
	}

	private void checkIfPerformedTransitionIsValid(SamplerState oldState, SamplerState newState) {
		boolean isInvalid = false;
		// Example: IDLE to CONFIGURING passes but IDLE to ARMED throws. ERROR may lead only to
		// IDLE or DISPOSING, and DISPOSED may be entered only from DISPOSING.
		isInvalid |= (newState == SamplerState.CONFIGURING) && (oldState != SamplerState.IDLE);
		isInvalid |= (newState == SamplerState.ARMED) && (oldState != SamplerState.CONFIGURING);
		isInvalid |= (newState == SamplerState.SAMPLING) && (oldState != SamplerState.ARMED);
		isInvalid |= (newState == SamplerState.DISPOSED) && (oldState != SamplerState.DISPOSING);
		isInvalid |= (oldState == SamplerState.DISPOSED) && (newState != SamplerState.DISPOSED);
		isInvalid |= (oldState == SamplerState.ERROR) && (newState != SamplerState.IDLE)
				&& (newState != SamplerState.DISPOSING);
		if (isInvalid) {
			throw new JctUncheckedException(String.format("Internal error: invalid transition from %s to %s",
					oldState.toString(), newState.toString()));
		}

	}

	private void resetErrorObjects() {
		info("Resetting error objects");
		errorExceptionOptional = Optional.empty();
		errorMessageOptional = Optional.empty();
	}

	protected boolean isTimeReferenceSet() {
		return TIME_REFERENCE_DEFAULT_VALUE != timeReference;
	}

	protected long getTimeReference() {
		return timeReference;
	}

	protected void setTimeReference(long time) {
		timeReference = time;
	}

	private String additionalLogString() {
		return " (from " + toString() + ")";
	}

	protected void debug(String string) {
		if (log.isDebugEnabled()) {
			log.debug(string + additionalLogString());
		}
	}

	protected void info(String string) {
		log.debug(string + additionalLogString());
	}

	protected void error(String string, Throwable e) {
		log.error(string + additionalLogString(), e);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " for " + odDelegate;
	}

	public void setErrorExceptionOptional(Optional<Throwable> errorExceptionOptional) {
		this.errorExceptionOptional = errorExceptionOptional;
	}

	public void setErrorMessageOptional(Optional<String> errorMessageOptional) {
		this.errorMessageOptional = errorMessageOptional;
	}


}
