package com.mitatro.jct.sampling;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.can.canopen.Decoder;
import com.mitatro.jct.can.canopen.NmtCommand;
import com.mitatro.jct.can.canopen.NmtHandler;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.DataTypeProvider;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.pdo.PdoConcreteConfiguration;
import com.mitatro.jct.pdo.PdoConfigurationUploader;
import com.mitatro.jct.pdo.PdoMappingOptions;
import com.mitatro.jct.pdo.PdoMessageInterpreter;
import com.mitatro.jct.pdo.PdoRequestedConfiguration;
import com.mitatro.jct.pdo.PdoValue;
import com.mitatro.jct.sampling.states.StateArmed;
import com.mitatro.jct.sampling.states.StateConfiguring;
import com.mitatro.jct.sampling.states.StateDisposed;
import com.mitatro.jct.sampling.states.StateDisposing;
import com.mitatro.jct.sampling.states.StateError;
import com.mitatro.jct.sampling.states.StateExecutable;
import com.mitatro.jct.sampling.states.StateIdle;
import com.mitatro.jct.sampling.states.StateSampling;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * PDO {@link SamplerDelegate}
 *
 */
public class SamplerDelegatePdo extends SamplerDelegate {

    /**
     * Inclusive bounds in milliseconds. getPdoMappingOptions enforces them, so 0 and 241 are
     * rejected.
     */
    static public final int MIN_PERIOD_MS = 1;
    static public final int MAX_PERIOD_MS = 240;

    /**
     * Last state evaluation of the start trigger
     */
    protected TriggerState startTriggerState;
    /**
     * Used to pass messages to the device and configure PDOs.
     */
    private CanAdapter canAdapter;
    /**
     * The remote node ID
     */
    private int nodeId;
    /**
     * Handler to change NMT state of remote device on demand
     */
    private NmtHandler nmtHandler;
    /**
     * Handler to be set on the {@link #canAdapter} to get the messages received from the remote device.
     */
    private CanReceiver messageHandler = null;
    /**
     * Dispatcher of incoming messages coming from the remote node
     */
    private PdoMessageInterpreter pdoMessageInterpreter;
    /**
     * The messages waiting to be interpreted
     */
    private LinkedBlockingQueue<CanOpenMessage> pendingCanOpenMessages = new LinkedBlockingQueue<>();
    /**
     * Counts the reference time, to which the group of samples of the same time belongs to
     */
    private long numberOfSyncMessagesSeen = 0;
    /**
     * The {@link Sample}'s waiting to be notified to the {@link SampleListener}
     */
    private Queue<Sample> pendingSamples = new LinkedList<>();
    /** Flag to keep track whether all TPDOs are active. Must be synchronized to avoid race conditions. */
    private MutableBoolean pdosRunning = new MutableBoolean();

    /**
     * Constructor
     *
     * @param odDelegate The {@link OdDelegate} to associate with the sampler
     * @param canAdapter The {@link CanAdapter} connected to \p odDelegate
     * @param nodeId    The remote node ID on the CAN bus
     */
    public SamplerDelegatePdo(OdDelegate odDelegate, CanAdapter canAdapter, int nodeId) {
        super(odDelegate);

        this.canAdapter = canAdapter;
        this.nodeId = nodeId;

        // canAdapter and nodeId are assigned before the thread starts because CONFIGURING reads
        // them on that thread.
        startStateMachineThread();
    }

    @Override
    protected StateExecutable buildExecutableState(SamplerState state) {

        switch (state) {
            case IDLE:
                return new StateIdle(this);

            case ARMED:
                return new StateArmed(this) {
                    @Override
                    public SamplerState execute() throws JctProtocolException, JctResourceException {

                        // Drops messages received before arming so they cannot feed the trigger.
                        pendingCanOpenMessages.clear();

                        // Upper bound on the wait for each queued message.
                        final int timeoutMs = 10;

                        for (;;) {
                            Optional<SamplerState> optionalState = getExternalRequest();
                            if (optionalState.isPresent()) {
                                SamplerState requestedState = optionalState.get();
                                switch (optionalState.get()) {
                                    case IDLE:
                                    case ARMED:
                                        // cleanUp disposes and nulls the NMT handler, and
                                        // processCanOpenMessage needs it. So this state cannot be
                                        // re-entered directly; it leaves through IDLE, and
                                        // CONFIGURING later builds a new handler.
                                        cleanUp();
                                        return SamplerState.IDLE;

                                    case DISPOSED:
                                        // DISPOSING runs cleanUp before the final DISPOSED state.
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

                            // The trigger is evaluated inside processCanOpenMessage. This loop
                            // only watches the resulting state flag.
                            processPendingCanOpenMessages(timeoutMs);

                            // Once set, the flag stays true until CONFIGURING builds a new
                            // TriggerState.
                            if (startTriggerState.state) {
                                // Trigger fired! Reference time set.
                                // {@link numberOfSyncMessagesSeen} is the time reference
                                break;
                            }
                        }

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
                            // Samples queued while ARMED are emitted before any new ones, so the
                            // listener gets them in time order.
                            while (!pendingSamples.isEmpty()) {
                                notifySampleListener(pendingSamples.poll());
                            }
                        }

                        final int timeoutMs = 10;

                        for (;;) {
                            Optional<SamplerState> optionalState = getExternalRequest();
                            if (optionalState.isPresent()) {
                                SamplerState requestedState = optionalState.get();
                                switch (optionalState.get()) {
                                    case IDLE:
                                    case ARMED:
                                        cleanUp();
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

                            // Returns at once when the queue is empty. While not ARMED, samples
                            // are notified directly instead of queued.
                            processPendingCanOpenMessages(timeoutMs);
                        }
                    }
                };

            case ERROR:
                return new StateError(this);

            case CONFIGURING:
                return new StateConfiguring(this) {
                    @Override
                    public SamplerState execute() throws JctProtocolException, JctResourceException {

                        // A new handler is built on every configuration because cleanUp disposes
                        // the old one and sets it to null.
                        if (nmtHandler != null) {
                            nmtHandler.dispose();
                        }
                        nmtHandler = new NmtHandler(nodeId, canAdapter);

                        pendingCanOpenMessages.clear();

                        // Specialize trigger by OdAddress if applicable
                        startTriggerState = new TriggerState(configurationCommonActive.getStartTrigger());

                        // Removed before the upload so that messages sent during reconfiguration
                        // are not queued for the old interpreter.
                        unsubscribeMessageHandler();

                        // Upload PDO configuration specific to the channels and the trigger channel if the trigger
                        // listens to an address
                        PdoConcreteConfiguration concateConfiguration = generateConcreteConfiguration();
                        // The device is put in PRE-OPERATIONAL inside this call before the mapping
                        // is written.
                        uploadPdoConfiguration(concateConfiguration);

                        // Built from the same configuration that was uploaded, so decoding matches
                        // the mapping on the device.
                        pdoMessageInterpreter = new PdoMessageInterpreter(concateConfiguration);

                        // Subscribed before startPdos, so no TPDO emitted right after START is
                        // missed.
                        setMessageHandler();
                        startPdos();

                        return SamplerState.ARMED;
                    }
                };

            case DISPOSING:
                return new StateDisposing(this) {
                    @Override
                    public SamplerState execute() throws JctResourceException, JctProtocolException {
                        cleanUp();

                        return SamplerState.DISPOSED;
                    }
                };

            default:
                throw new JctUncheckedException("Unimplemented state: " + state);
        }

    }

    /**
     * Polls and processes all queued {@link #pendingCanOpenMessages}, unless you ask to stop
     *
     * @param timeoutMs How long to wait for each message to be polled.
     * @throws JctProtocolException
     */
    protected void processPendingCanOpenMessages(long timeoutMs) throws JctProtocolException {

        // Also stops as soon as an external request is present, so a long backlog cannot delay a
        // state change.
        while (!pendingCanOpenMessages.isEmpty() && (!getExternalRequest().isPresent())) {

            debug(String.format("%s CAN messages in the queue", pendingCanOpenMessages.size()));

            // Poll the message handler:
            CanOpenMessage msg;
            try {
                // A null result is skipped by the check below.
                msg = pendingCanOpenMessages.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is thrown, so callers
                // further up still see it.
                Thread.currentThread().interrupt();
                throw new JctTimeoutException("Interrupted");
            }

            if (msg != null) {
                boolean giveMeABreak = processCanOpenMessage(msg);
                // Stops on the message that fired the trigger. The ARMED loop then moves to
                // SAMPLING, and the rest of the queue is processed there without being cleared.
                if (giveMeABreak) {
                    break;
                }
            }
        }
    }

    /**
     * Process a CanOpenMessage
     *
     * @param message
     * @return true if the trigger fired on this particular message
     * @throws JctProtocolException
     */
    protected boolean processCanOpenMessage(CanOpenMessage message) throws JctProtocolException {

        debug("SamplerDelegatePdo: message handler got: " + message);

        // will process messages from NMT to maintain internal NMT state
        nmtHandler.accept(message);

        // Interpret the received message into PDO values
        List<PdoValue> pdoValues = pdoMessageInterpreter.interpret(message);

        Optional<OdAddress> optionalAddressExpectedByTrigger = startTriggerState.needsDataFromAddress();

        boolean triggerJustFired = false;

        // The trigger is evaluated only while ARMED. In SAMPLING the flag stays true and every
        // message yields samples.
        if (getCurrentState() == SamplerState.ARMED) {

            // Filter values on the trigger channel only if that's the only information the trigger needs
            if (optionalAddressExpectedByTrigger.isPresent()) {
                // Use the appropriate value for this trigger and apply it
                Optional<PdoValue> pdoValueForTrigger = pdoValues.stream().filter(pv -> pv.getOdAddress().equals(optionalAddressExpectedByTrigger.get())).findFirst();
                // A message without a value for the trigger address leaves the trigger
                // unevaluated.
                if (pdoValueForTrigger.isPresent()) {
                    long value = getInterpretedValue(pdoValueForTrigger.get());
                    if (startTriggerState.evaluate(value)) {
                        debug("Trigger fired on " + pdoValueForTrigger.get());
                    }
                }
            } else {
                // With only a time, no need to analyze values
                // Start trigger will be evaluated on every collected data.
                startTriggerState.evaluate();
            }

            if (startTriggerState.state) {

                triggerJustFired = true;

                if (!isTimeReferenceSet()) {
                    // The reference is counted in SYNC messages, not milliseconds, and only the
                    // first firing sets it.
                    setTimeReference(numberOfSyncMessagesSeen);
                }
            }
        }

        if (!startTriggerState.state) {
            // Are we waiting to trigger to arrive?
            if (Decoder.isSyncMessage(message)) {
                numberOfSyncMessagesSeen++;
            }
            return false;
        }

        // Iterate the interpreted values to create the samples
        pdoValues.sort((pdoValue1, pdoValue2) -> pdoValue1.getOdAddress().compareTo(pdoValue2.getOdAddress()));

        // Only configured channels give samples. A value mapped only for the trigger is dropped
        // here.
        for (PdoValue pdoValue : pdoValues) {
            if (this.configurationCommonActive.getChannels().contains(pdoValue.getOdAddress())) {
                // Timestamps count SYNC messages. With a reference of 5 and 12 SYNCs seen, the
                // relative timestamp is 7, which is 70 ms at a 10 ms period.
                Sample sample = new Sample(numberOfSyncMessagesSeen, getInterpretedValue(pdoValue), pdoValue.getOdAddress());
                sample.setRelativeTimestamp(numberOfSyncMessagesSeen - timeReference);

                if (getCurrentState() == SamplerState.ARMED) {
                    // Held until SAMPLING flushes it first.
                    pendingSamples.add(sample);

                } else {
                    notifySampleListener(sample);
                }
            }
        }

        // Keep track of sync message count for timestamping
        if (Decoder.isSyncMessage(message)) {
            // Incremented after the samples are built, so values received after the nth SYNC are
            // stamped n.
            numberOfSyncMessagesSeen++;
        }

        // True only for the message on which the trigger fired.
        return triggerJustFired;
    }

    /**
     * @param pdoValue
     * @return Raw value interpreted to long
     * @throws JctProtocolException
     */
    private long getInterpretedValue(PdoValue pdoValue) throws JctProtocolException {
        // The raw PDO bits are converted using the entry's data type from the OD.
        EntryDataType type = odDelegate.getEntryDataTypeOrThrow(pdoValue.getOdAddress());
        long value = DataConverter.rawLongToLong(type, pdoValue.getRawValue());
        return value;
    }

    /**
     * Stop listening messages from CAN adapter
     */
    private void unsubscribeMessageHandler() {
        if (messageHandler != null) {
            canAdapter.removeCanReceiver(messageHandler);
        }
        // Does nothing when no handler is subscribed. The field is always null afterwards.
        messageHandler = null;
    }

    /**
     * Generate the mapping PDO configuration for the channels and the start trigger
     *
     * @return The configuration to upload
     * @throws JctProtocolException
     */
    private PdoConcreteConfiguration generateConcreteConfiguration() throws JctProtocolException {

        PdoRequestedConfiguration requestedConfig = new PdoRequestedConfiguration();

        // Add requested channels
        for (OdAddress odAddress : configurationCommonActive.getChannels()) {
            debug("Adding PDO mapping for channel: " + odAddress);
            addObjectToRequestedConfiguration(requestedConfig, odAddress);
        }

        Trigger startTrigger = configurationCommonActive.getStartTrigger();
        if (startTrigger.hasOdAddress()) {
            OdAddress startTriggerAddress = startTrigger.getOdAddress();
            debug("Adding PDO mapping for start trigger: " + startTriggerAddress);
            // The trigger address is mapped so that its value arrives in the PDOs even when it is
            // not a channel.
            addObjectToRequestedConfiguration(requestedConfig, startTriggerAddress);
        }

        // Build concrete configuration
        return PdoConcreteConfiguration.build(nodeId, requestedConfig);
    }

    /**
     * @param requestedConfiguration output parameter
     * @param address input parameter
     * @throws JctProtocolException
     */
    private void addObjectToRequestedConfiguration(PdoRequestedConfiguration requestedConfiguration, OdAddress address)
            throws JctProtocolException {
        DataTypeProvider dataTypeProvider = odDelegate.getDataTypeProvider();
        // The mapped size comes from the entry's data type length.
        PdoObjectReference objectReference = new PdoObjectReference(address, dataTypeProvider.getDataType(address).getLength());
        PdoMappingOptions mappingOptions = getPdoMappingOptions();
        requestedConfiguration.addObject(objectReference, mappingOptions);
    }

    /**
     * @return The computed period to configure in the PDOs
     * @throws JctProtocolException if the period is out of range
     */
    private PdoMappingOptions getPdoMappingOptions() throws JctProtocolException {

        long periodMs = configurationCommonActive.getPeriodMs();
        if (periodMs < MIN_PERIOD_MS || periodMs > MAX_PERIOD_MS) {
            throw new JctProtocolException("Invalid period for PDO sampling: " + periodMs);
        }

        // Transmission type 1: the node sends on every SYNC, and the SYNC cycle is the period.
        return new PdoMappingOptions(1, 0, 0);
    }

    /**
     * Put the device in PRE-OPERATIONAL and upload PDO configuration
     *
     * @param pdoConcreteConfiguration The configuration to upload
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    private void uploadPdoConfiguration(PdoConcreteConfiguration pdoConcreteConfiguration) throws JctProtocolException, JctResourceException {

        // The PDO mapping is written while the device is PRE-OPERATIONAL.
        nmtHandler.changeState(NmtCommand.ENTER_PRE_OP);

        PdoConfigurationUploader uploader = new PdoConfigurationUploader(pdoConcreteConfiguration, odDelegate);
        uploader.upload();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitatro.jct.sampling.SamplerDelegate#freezeLocalConfiguration()
     */
    @Override
    protected void freezeLocalConfiguration() {
        // nothing to do so far
    }

    /**
     * @return The number of sync messages seen multiplied by the sampling period
     */
    public long getCurrentTimestamp() {
        // Example: 50 SYNCs at a 10 ms period gives 500 ms.
        return numberOfSyncMessagesSeen * configurationCommonActive.getPeriodMs();
    }

    /**
     * Use {@link #pendingCanOpenMessages} to set the {@link #messageHandler}
     */
    private void setMessageHandler() {
        unsubscribeMessageHandler();
        // The handler only enqueues. All decoding happens in processPendingCanOpenMessages on the
        // state machine thread.
        messageHandler = message -> pendingCanOpenMessages.add(message);
        canAdapter.addCanReceiver(messageHandler);
    }

    /**
     * Put the device back in PRE-OPERATIONAL state and stop the sync so TPDOs stop emitting.
     */
    private void cleanUp() {

        debug("cleanUp");

        unsubscribeMessageHandler();

        // Locking on the flag makes cleanUp and startPdos exclusive. The early return keeps a
        // second call from disposing the NMT handler twice.
        synchronized (pdosRunning) {
            if (!pdosRunning.isTrue()) {
                return;
            }

            try {
                nmtHandler.changeState(NmtCommand.ENTER_PRE_OP);
            } catch (JctResourceException | JctProtocolException e) {
                // Logged rather than rethrown, so the handler dispose and stopSync still run.
                error("Failed to change NMT state", e);
            }

            nmtHandler.dispose();
            // Must be rebuilt in CONFIGURING before any message is processed again.
            nmtHandler = null;

            try {
                canAdapter.stopSync();
            } catch (JctResourceException e) {
                error("Failed to stop sync", e);
            }

            // Cleared even when the NMT change or stopSync failed.
            pdosRunning.setValue(false);
        }
    }

    /**
     * Put the device in operational state and start the sync so the mapped TPDOs start emitting.
     *
     * @throws JctResourceException
     * @throws JctProtocolException
     */
    private void startPdos() throws JctResourceException, JctProtocolException {

        debug("startPdos");

        synchronized (pdosRunning) {
            // Does nothing if the PDOs are already running.
            if (pdosRunning.isTrue()) {
                return;
            }

            // Put the device in operational state
            nmtHandler.changeState(NmtCommand.START);

            // Ask the device to start emitting PDOs
            canAdapter.setSyncCycleTime(Math.toIntExact(configurationCommonActive.getPeriodMs()));
            // The SYNC cycle equals the sampling period, so one SYNC count is one period.
            // toIntExact cannot overflow because CONFIGURING already limited the period to 240 ms.
            canAdapter.startSync();

            pdosRunning.setValue(true);
        }
    }

}
