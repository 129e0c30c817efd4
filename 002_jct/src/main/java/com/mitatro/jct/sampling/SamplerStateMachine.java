package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

import lombok.Getter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * State machine for the sampler.
 *
 * The purpose is to hide all the state transitions logic from the main class {@link Sampler}
 */
public class SamplerStateMachine {
	/**
	 * INITIALIZING goes to ARMED on arm(), or straight to SAMPLING for an Immediate start
	 * condition. ARMED goes to SAMPLING when a fed sample fires the trigger. reinitState() returns
	 * to INITIALIZING from any state.
	 */
	public enum State {
		/**
		 * wait for setting start condition, then feed drive, then arm drive
		 */
		INITIALIZING,
		/**
		 * wait for value from: {@link #needSampleFrom()}
		 * then call {@link SamplerStateMachine#feed(Sample)}
		 */
		ARMED,
		/**
		 * {@link SamplerStateMachine#feed(Sample)} is a no-op in this state
		 */
		SAMPLING,
	};

	@Getter
	private State state = State.INITIALIZING;

	@Getter
	private TriggerCondition startCondition;

	private TriggerCondition getStartConditionChecked() {
		if (startCondition == null) {
			throw new IllegalStateException("No start condition provided yet");
		}
		return startCondition;
	}

	/**
	 * Allowed only while INITIALIZING; otherwise an IllegalStateException is logged and thrown.
	 */
	public void setStartCondition(TriggerCondition startCondition) {
		assertInitializing();
		this.startCondition = startCondition;
	}

	/**
	 * Empty until the first matching sample, so edge and change triggers cannot fire on that
	 * sample. reinitState clears it, so after re-arming the first matching sample again cannot fire
	 * them.
	 */
	private Optional<Long> previousValueForStartTrigger = Optional.empty();

	/**
	 * Throws IllegalStateException if no start condition has been set. The current state is not
	 * checked.
	 */
	public synchronized void arm() {
		if (getStartConditionChecked().getType() == TriggerCondition.Type.Immediate) {
			updateState(State.SAMPLING);
		} else {
			updateState(State.ARMED);
		}
	}

	private void updateState(State newState) {
		log.debug(String.format("old state: %s , new state: %s", state, newState));
		this.state = newState;
	}

	/**
	 * The address whose samples are needed to evaluate the start condition, or empty if none is needed.
	 */
	public Optional<OdAddress> needSampleFrom() {
		if (state == State.SAMPLING) {
			return Optional.empty();
		}

		// Never and Immediate carry no address, so they need no samples.
		if (getStartConditionChecked().hasOdAddress()) {
			return Optional.of(getStartConditionChecked().getOdAddress());
		}

		return Optional.empty();
	}

	/**
	 * Feed a new sample to the state machine.
	 * @param sample contains the od address and value of the feed. Multiple {@link Sample} may be stored,
	 * only some of them are considered in this state machine
	 */
	public synchronized void feed(Sample sample) {
		// Samples are ignored before arming and after the trigger has fired.
		if (state == State.INITIALIZING) {
			return;
		} else if (state == State.SAMPLING) {
			return;
		}

		boolean hasTriggerJustFired = checkStartCondition(sample);
		if (hasTriggerJustFired) {
			updateState(State.SAMPLING);
		}
	}

	private boolean checkStartCondition(Sample sample) {
		Optional<OdAddress> neededSampleAddress = needSampleFrom();
		// Samples from other addresses are ignored and do not update the previous value.
		if (!neededSampleAddress.isPresent() || !neededSampleAddress.get().equals(sample.getAddress())) {
			return false;
		}
		final boolean result = getStartCondition().evaluate(previousValueForStartTrigger, sample.getValue());
		// Stored after evaluating, so the next sample is compared against this one.
		previousValueForStartTrigger = Optional.of(sample.getValue());
		return result;
	}

	public synchronized void reinitState() {
		updateState(State.INITIALIZING);
		previousValueForStartTrigger = Optional.empty();
	}

	private synchronized void assertInitializing() {
		if (state != State.INITIALIZING) {
			throwAndLogIllegalState("Invalid state: " + state + " (reinit the state machine first)");
		}
	}

	private void throwAndLogIllegalState(String msg) {
		IllegalStateException e = new IllegalStateException(msg);
		log.error(msg, e);
		throw e;
	}

	private final Log log = LogFactory.getLog(getClass());
}
