/*
 * Samples object dictionary values by reading each channel through odDelegate, inside a state
 * machine whose steps buildExecutableState supplies. CONFIGURING builds startTriggerState from the
 * active start trigger, and ARMED reads it, so CONFIGURING must run first. ARMED evaluates the
 * trigger; when the trigger watches an address and fires, ARMED reads every channel at once and
 * queues the samples in pendingSamples. SAMPLING emits that queue first, then reads all channels
 * once per configured period until an external request arrives. Timestamps are wall-clock
 * milliseconds, and relative timestamps are taken from timeReference, which is set when the
 * trigger first fires.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.sampling.states.StateArmed;
import com.mitatro.jct.sampling.states.StateConfiguring;
import com.mitatro.jct.sampling.states.StateDisposed;
import com.mitatro.jct.sampling.states.StateDisposing;
import com.mitatro.jct.sampling.states.StateError;
import com.mitatro.jct.sampling.states.StateExecutable;
import com.mitatro.jct.sampling.states.StateIdle;
import com.mitatro.jct.sampling.states.StateSampling;
import com.mitatro.jct.utils.TimeUtils;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;

/**
 * OD Polling {@link SamplerDelegate}
 *
 *
 */
public class SamplerDelegateOdPolling extends SamplerDelegate {

    /**
     * Replaced on every CONFIGURING pass and read by ARMED, so it stays null until the first
     * configuration.
     */
    private TriggerState startTriggerState;
    /**
     * The {@link Sample}'s waiting to be notified to the {@link SampleListener}
     */
    private Queue<Sample> pendingSamples = new LinkedList<>();

    /**
     * Used for regulation. Set correctly in the trigger state.
     */
    private long timeOfLastSamples;

    /**
     * Constructor
     *
     * @param odDelegate The {@link OdDelegate} to associate with this sampler.
     */
    public SamplerDelegateOdPolling(OdDelegate odDelegate) {
        super(odDelegate);
        // Field initializers run after super() returns and before this line, so pendingSamples
        // already exists when the state machine thread starts.
        startStateMachineThread();
    }

    @Override
    protected StateExecutable buildExecutableState(SamplerState state) {

        // IDLE, DISPOSED and ERROR use the base state classes unchanged. ARMED, SAMPLING,
        // CONFIGURING and DISPOSING override execute with the polling behaviour.
        switch (state) {
            case IDLE:
                return new StateIdle(this);

            case ARMED:
                return new StateArmed(this) {
                    @Override
                    public SamplerState execute() throws JctProtocolException, JctResourceException {

                        // Each pass checks for a request first, then evaluates the trigger once.
                        // Passes repeat with no delay until the trigger fires or a request ends
                        // the state.
                        for (;;) {
                            Optional<SamplerState> optionalState = getExternalRequest();
                            if (optionalState.isPresent()) {
                                SamplerState requestedState = optionalState.get();
                                // A request for ARMED is not listed, so it falls to default and
                                // the loop goes on. DISPOSED is reached by way of DISPOSING.
                                switch (optionalState.get()) {
                                    case IDLE:
                                        return SamplerState.IDLE;

                                    case DISPOSED:
                                        return SamplerState.DISPOSING;

                                    case SAMPLING:
                                    case ERROR:
                                    case CONFIGURING:
                                    case DISPOSING:
                                        throw new JctUncheckedException("Invalid state requested state: " + requestedState);

                                    default:
                                        break;
                                }
                            }

                            boolean newTriggerState = false;

                            Optional<OdAddress> needsDataFromAddress = startTriggerState.needsDataFromAddress();
                            if (needsDataFromAddress.isPresent()) {
                                /*
                                 * The trigger is evaluated on the value of this particular OD address.
                                 * So we have to read the OD value associated with its address whether the channels lists this address or not.
                                 */

                                long triggerTime = now();
                                // The first SAMPLING period is measured from this read. For
                                // example, with a 100 ms period and a trigger read at t=1000, the
                                // first periodic read waits until about t=1100.
                                timeOfLastSamples = triggerTime;

                                long valueForTrigger = odDelegate.readNumber(needsDataFromAddress.get());
                                newTriggerState = startTriggerState.evaluate(valueForTrigger);

                                if (newTriggerState) {
                                    // Trigger fired! Reference time set.

                                    if (timeReference == 0) {
                                        // Only the first firing sets the reference, so later
                                        // re-arms keep the same time origin.
                                        timeReference = triggerTime;
                                    }

                                    // Create samples for each channel
                                    for (OdAddress odAddress : configurationCommonActive.getChannels()) {

                                        long value;
                                        long rawTimestamp;

                                        // The trigger address is not read a second time. Its
                                        // sample carries the exact value and time that fired the
                                        // trigger.
                                        if (odAddress.equals(needsDataFromAddress.get())) {
                                            value = valueForTrigger;
                                            rawTimestamp = triggerTime;
                                        } else {
                                            value = odDelegate.readNumber(odAddress);
                                            // Each of the other channels is stamped after its own
                                            // read, so the samples of one batch can differ by the
                                            // read latency.
                                            rawTimestamp = now();
                                        }

                                        Sample sample = createSample(odAddress, value, rawTimestamp);

                                        // Queue this sample until the sampling state emits it
                                        pendingSamples.add(sample);
                                    }
                                }

                            } else {
                                // A trigger with no address is evaluated without a value, and no
                                // samples are queued on firing.
                                newTriggerState = startTriggerState.evaluate();
                                // A trigger without an address fires now: that is the reference time.
                                if (newTriggerState && timeReference == 0) {
                                    timeReference = now();
                                }
                            }

                            if (newTriggerState) {
                                break;
                            }
                        }

                        // Reached only after the trigger fires, because every request path returns
                        // or throws inside the loop.
                        return SamplerState.SAMPLING;
                    }
                };

            case DISPOSED:
                return new StateDisposed(this);

            case SAMPLING:
                return new StateSampling(this) {
                    @Override
                    public SamplerState execute() throws JctProtocolException, JctResourceException {

                        // if any samples from armed state, emit them first as they might be stale
                        if (!pendingSamples.isEmpty()) {
                            // Channel order is kept, and these samples reach the listener before
                            // any periodic sample.
                            while (!pendingSamples.isEmpty()) {
                                notifySampleListener(pendingSamples.poll());
                            }
                        }

                        // Leaves only on an external request. A request for ARMED re-arms through
                        // IDLE: the request stays pending, and IDLE then configures and arms.
                        for (;;) {
                            Optional<SamplerState> optionalState = getExternalRequest();
                            if (optionalState.isPresent()) {
                                SamplerState requestedState = optionalState.get();
                                switch (optionalState.get()) {
                                    case IDLE:
                                        return SamplerState.IDLE;

                                    case ARMED:
                                        return SamplerState.IDLE;

                                    case DISPOSED:
                                        return SamplerState.DISPOSING;

                                    case SAMPLING:
                                    case ERROR:
                                    case CONFIGURING:
                                    case DISPOSING:
                                        throw new JctUncheckedException("Invalid state requested state: " + requestedState);

                                    default:
                                        break;
                                }
                            }

                            // regulate the polling period
                            long timeSinceLastSamples = now() - timeOfLastSamples;
                            // The sleep is the period minus the time already spent. For example,
                            // with period 100 and 30 ms elapsed it sleeps 70. With 130 ms elapsed,
                            // timeToSleep is -30: this is logged and the reads start at once.
                            long period = configurationCommonActive.getPeriodMs();
                            long timeToSleep = period - timeSinceLastSamples;
                            if (timeToSleep > 0) {
                                TimeUtils.sleep(timeToSleep, "OD polling regulation, p=" + timeSinceLastSamples);
                            } else if (timeToSleep < 0) {
                                debug(String.format("OD polling regulation: running late, timeToSleep=%d p=%d", timeToSleep, timeSinceLastSamples));
                            }

                            // Taken before the reads, so the reads' own duration counts toward the
                            // next period.
                            timeOfLastSamples = now();

                            // Each pass reads every channel in the configured order and notifies
                            // each sample at once, without queueing.
                            for (OdAddress odAddress : configurationCommonActive.getChannels()) {

                                long value = odDelegate.readNumber(odAddress);
                                // The timestamp is taken after the read returns.
                                Sample sample = createSample(odAddress, value, now());
                                notifySampleListener(sample);
                            }

                        }
                    }
                };

            case ERROR:
                return new StateError(this);

            case CONFIGURING:
                // Only rebuilds the trigger state, so a trigger from an earlier configuration does
                // not carry over into the next ARMED pass.
                return new StateConfiguring(this) {
                    @Override
                    public SamplerState execute() {

                        // Specialize trigger by OdAddress if applicable
                        startTriggerState = new TriggerState(configurationCommonActive.getStartTrigger());

                        return SamplerState.ARMED;
                    }
                };

            case DISPOSING:
                // No resources are held by this sampler, so disposing goes straight to DISPOSED.
                return new StateDisposing(this) {
                    @Override
                    public SamplerState execute() {
                        // nothing to do so far
                        return SamplerState.DISPOSED;
                    }
                };

            default:
                // Reached for any SamplerState not listed above.
                throw new JctUncheckedException("Unimplemented state: " + state);
        }
    }

    private Sample createSample(OdAddress odAddress, long value, long rawTimestamp) {
        Sample sample = new Sample(rawTimestamp, value, odAddress);
        // The relative time is raw minus reference. For example, raw 5250 with a reference of 5000
        // gives 250 ms after the first trigger.
        sample.setRelativeTimestamp(rawTimestamp - timeReference);
        return sample;
    }

    @Override
    protected void freezeLocalConfiguration() {
        // nothing to do so far
    }

    private long now() {
        // Wall-clock time, so both timestamps and period regulation follow any change to the
        // system clock.
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Names the concrete class and the odDelegate it polls.
        return this.getClass().getSimpleName() + " for " + odDelegate;
    }

}
