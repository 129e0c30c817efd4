/*
 * Drives one PEAK CAN channel through the shared PCANBasic instance. open() initializes the
 * channel at the requested bitrate, marks the ChannelItem working and starts a RunnablePeakReader
 * thread whose messages are passed to the registered CanReceivers; close() undoes these steps.
 * sendMessage() needs an open adapter and checks the channel status before writing, reinitializing
 * it (close, reset, open) on initialization or bus errors, and retries the write once after a
 * reinitialization. lockIsOpen guards isOpen, lockCanReader guards starting and stopping the
 * reader, and lockReinitatization guards the channel calls around reinitialization; sync
 * operations throw UnsupportedOperationException.
 */
package com.mitatro.jct.peak;

import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import peak.can.ChannelItem;
import peak.can.basic.LibraryLoader;
import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

public class PeakAdapter implements CanAdapter {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Guards isOpen; sendMessage holds it for the whole send, so a concurrent close() blocks at
     * its first check until the send has finished.
     */
    private final Object lockIsOpen = new Object();

    /**
     * Serializes creating and stopping the reader so two callers cannot both decide to start a new
     * reader thread.
     */
    private final Object lockCanReader = new Object();

    /**
     * Held during reinitialization and around the GetStatus and Uninitialize calls so they do not
     * interleave with a close, reset and reopen.
     */
    private final Object lockReinitatization = new Object();

    private volatile boolean isOpen;

    /**
     * Only ever set to false here, so isSyncing() reports false for the adapter's whole life.
     */
    private volatile boolean isSyncing;

    /**
     * Filled lazily in initPeakLib from PcanBasicSingleton, so the library is not touched until
     * the first open().
     */
    private PCANBasic pcanBasic;

    private TPCANHandle tpCanHandle;

    private ChannelItem item;

    private CanParameters canParameters;

    private CanAdapterDescriptor canAdapterDescriptor;

    /**
     * The current reader; setUpReadingThread keeps it while it runs and replaces it once it
     * reports stopped.
     */
    private RunnablePeakReader runnablePeakReader;

    /**
     * Package-private, so adapters are built inside this package, as PeakAdapterManager does; no
     * hardware is touched until open().
     */
    PeakAdapter(CanAdapterDescriptor canAdapterDescriptor) {

        this.canAdapterDescriptor = canAdapterDescriptor;

        this.isSyncing = false;
    }

    /**
     * Receivers registered on the adapter itself; every access synchronizes on the list, so they
     * survive reader replacement across reopen.
     */
    private List<CanReceiver> canReceivers = new ArrayList<>();

    @Override
    public boolean isOpen() {

        synchronized (lockIsOpen) {
            return isOpen;
        }
    }

    @Override
    public void open(CanParameters parameters) throws JctResourceException {

        try {
            // Native library loading is checked first, so a load failure surfaces as
            // JctResourceException before any adapter state changes.
            LibraryLoader.ensureInitializedOrThrow();
        } catch (IOException e) {
            throw new JctResourceException("Peak libraries are not loaded", e);
        }

        // Calling open() on an already open adapter does nothing and keeps the parameters from the
        // first open.
        synchronized (lockIsOpen) {
            if (this.isOpen) {
                log.debug("Peak adapter already open");
                return;
            }
        }

        // Parameters are stored before initialization so reInitializeAdapter can reopen the
        // channel with the same bitrate.
        this.canParameters = parameters;
        initPeakLib(parameters);
        // The reader loop only runs while the working flag is true, so it must be set before the
        // reader thread starts; close() clears it again.
        if (!item.getWorking()) {
            item.setWorking(true);
        }

        setUpReadingThread();
        log.debug("connection open");
        // isOpen becomes true only after the channel and reader are ready, so sendMessage rejects
        // calls until then.
        synchronized (lockIsOpen) {
            this.isOpen = true;
        }
    }

    @Override
    public void close() {

        // Closing an adapter that is not open does nothing, so close() can be called repeatedly.
        synchronized (lockIsOpen) {
            if (!this.isOpen) {
                return;
            }
        }

        // Clearing the working flag and stopping the reader before Uninitialize keeps the reader
        // from reading a channel that is being released.
        if (item.getWorking()) {
            item.setWorking(false);
        }
        stopReaderThread();
        // A failed Uninitialize is only logged below and never thrown; isOpen is set to false
        // either way.
        TPCANStatus status = pcanBasic.Uninitialize(item.getHandle());

        synchronized (lockIsOpen) {
            this.isOpen = false;
        }
        log.debug("Connection closed");
        if (status != TPCANStatus.PCAN_ERROR_OK) {
            pcanBasic.Uninitialize(item.getHandle());
            StringBuffer error = new StringBuffer("");
            pcanBasic.GetErrorText(status, (short) 9, error);
            log.error("Closing of the peak adapter generated an error: " + error.toString());
        }
    }

    @Override
    public void sendMessage(CanOpenMessage message) throws JctResourceException, JctProtocolException {

        synchronized (lockIsOpen) {
            if (!isOpen) {
                // An unchecked exception, unlike the JctResourceException used for channel
                // failures.
                throw new JctUncheckedException("Cannot send before open() has been called");
            }
            synchronized (lockReinitatization) {
                log.debug("Sending message through PEAK Adapter: " + message);
                // May run a full reinitialization before the write, which closes and reopens the
                // adapter while this thread still holds both locks; Java monitors are reentrant,
                // so close() and open() can take them again.
                checkAdapterStatusReInitOrThrow();
                TPCANMsg peakCanMessage = toPeakMessage(message);
                TPCANStatus status = null;
                try {
                    status = pcanBasic.Write(item.getHandle(), peakCanMessage);
                } catch (Throwable e) {
                    throw new JctResourceException("Unable to send message", e);
                }
                // After reinitializing, the message is written once more.
                if (status == TPCANStatus.PCAN_ERROR_INITIALIZE) {
                    reInitializeAdapter();
                    status = pcanBasic.Write(item.getHandle(), peakCanMessage);
                }

                // Because isOpen is still true here, checkStatusOrThrow throws with the library's
                // error text without uninitializing the channel.
                checkStatusOrThrow(status, "Sending message returned: ");
            }
        }
    }

    private static final String SYNC_MESSAGES_ARE_NOT_IMPLEMENTED = "Sync messages are not implemented for Peak, see JCT-59";

    @Override
    public void setSyncCycleTime(int syncCycleTime) {
        throw new UnsupportedOperationException(SYNC_MESSAGES_ARE_NOT_IMPLEMENTED);
    }

    @Override
    public void startSync() throws JctResourceException {
        throw new UnsupportedOperationException(SYNC_MESSAGES_ARE_NOT_IMPLEMENTED);
    }

    @Override
    public void stopSync() throws JctResourceException {
        throw new UnsupportedOperationException(SYNC_MESSAGES_ARE_NOT_IMPLEMENTED);
    }

    @Override
    public boolean isSyncing() {

        // Always false, since the sync operations above throw before changing any state.
        return this.isSyncing;
    }

    @Override
    public void addCanReceiver(CanReceiver canReceiver) {

        synchronized (canReceivers) {
            this.canReceivers.add(canReceiver);
        }
    }

    @Override
    public void removeCanReceiver(CanReceiver canReceiver) {

        synchronized (canReceivers) {
            this.canReceivers.remove(canReceiver);
        }
    }

    /**
     * Runs on the reader thread; an exception from one receiver is logged and the rest still get
     * the message, and add or remove calls wait while a dispatch holds the list.
     */
    public void notifyCanReceivers(CanOpenMessage message) {
        synchronized (canReceivers) {
            for (CanReceiver canReceiver : canReceivers) {
                try {
                    canReceiver.accept(message);
                } catch (Exception e) {
                    log.error("Error in message handler", e);
                }
            }
        }
    }

    @Override
    public CanParameters getCanParameters() {

        return canParameters;
    }

    /**
     * close() stops the reader and uninitializes the channel, Reset is applied to the handle, and
     * open() initializes it again with the saved parameters and starts a new reader.
     */
    private void reInitializeAdapter() throws JctResourceException {
        synchronized (lockReinitatization) {
            close();
            pcanBasic.Reset(tpCanHandle);
            open(canParameters);
        }

    }

    private void checkAdapterStatusReInitOrThrow() throws JctResourceException {
        // A channel whose working flag is off is reported as an error straight away, with no
        // attempt to reinitialize it.
        if (!item.getWorking()) {
            throw new JctResourceException("Error with peak adapter: channel not working.");
        }

        TPCANStatus status = null;
        synchronized (lockReinitatization) {
            status = pcanBasic.GetStatus(tpCanHandle);
        }
        // Uninitialized channel or bus errors are recovered by reinitializing the adapter
        if (status == TPCANStatus.PCAN_ERROR_INITIALIZE || status == TPCANStatus.PCAN_ERROR_BUSLIGHT
                || status == TPCANStatus.PCAN_ERROR_BUSHEAVY || status == TPCANStatus.PCAN_ERROR_BUSOFF) {
            reInitializeAdapter();
        } else {
            checkStatusOrThrow(status, "Status of the adapter is: ");
        }
    }

    private void initPeakLib(CanParameters parameters) throws JctResourceException {

        // The handle and ChannelItem are resolved once and reused on every reopen; the
        // descriptor's implementation-specific id must be a TPCANHandle or the cast throws
        // ClassCastException.
        if (this.tpCanHandle == null) {
            this.tpCanHandle = (TPCANHandle) canAdapterDescriptor.getImplementationSpecificId();
        }

        if (this.item == null) {
            this.item = new ChannelItem(tpCanHandle, false);
        }
        if (pcanBasic == null) {
            pcanBasic = PcanBasicSingleton.getInstance();
        }

        // The bitrate is converted before Initialize, so an unmapped bitrate throws an unchecked
        // exception before the channel is touched.
        TPCANBaudrate peakBaudRate = convertBitrate(parameters.getBitrate());

        // Connects a selected PCAN-Basic channel and initializes it
        TPCANStatus status = pcanBasic.Initialize(item.getHandle(), peakBaudRate, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
        // During open() isOpen is still false, so a failed Initialize also uninitializes the
        // channel before the exception is thrown.
        checkStatusOrThrow(status, "Opening of the peak adapter generated an error: ");
    }

    /**
     * Any non-OK status while the adapter is not open releases the channel before throwing; the
     * exception carries the library's error text.
     */
    private void checkStatusOrThrow(TPCANStatus status, String preErrorMessage) throws JctResourceException {

        if (status != TPCANStatus.PCAN_ERROR_OK) {
            if (!isOpen) {
                synchronized (lockReinitatization) {
                    pcanBasic.Uninitialize(item.getHandle());
                }
            }
            StringBuffer error = new StringBuffer("");
            pcanBasic.GetErrorText(status, (short) 9, error);
            log.debug(preErrorMessage + error.toString());
            throw new JctResourceException(preErrorMessage + error.toString());
        }
    }

    private void setUpReadingThread() {

        synchronized (lockCanReader) {
            // A running reader is kept and the method returns; a reader that reports stopped is
            // replaced by a new one.
            if (this.runnablePeakReader != null) {
                if (this.runnablePeakReader.isStopped()) {
                    log.debug("The CanReader thread stopped, creating a new one");
                } else {
                    return;
                }
            } else {
                log.debug("Creating CanReader thread");
            }

            this.runnablePeakReader = new RunnablePeakReader(this.pcanBasic, this.item);

            // The reader forwards each message to this adapter's notifyCanReceivers, which uses
            // the adapter's receiver list, so the reader clearing its own list when it ends loses
            // no adapter receivers.
            this.runnablePeakReader.addReceiverListener(this::notifyCanReceivers);

            new Thread(runnablePeakReader).start();
        }
    }

    private void stopReaderThread() {

        synchronized (lockCanReader) {
            if (this.runnablePeakReader != null) {
                // stop() only signals the reader; if waiting for isStopped fails, the failure is
                // only logged and close() goes on to uninitialize the channel.
                this.runnablePeakReader.stop();
                try {
                    TimeUtils.waitUntil(() -> runnablePeakReader.isStopped(), 1L, 1000L,
                            "Waiting for reader thread to stop failed");
                } catch (JctProtocolException | JctResourceException e) {
                    log.error("Waiting for the reader thread to end failed", e);
                }
            }
        }
    }

    private TPCANBaudrate convertBitrate(Bitrate bitrate) {

        // Each of the eight CiA bitrates maps to one PEAK baud constant; any other Bitrate value
        // reaches the default and throws an unchecked exception.
        switch (bitrate) {
            case CIA_10_KBIT:
                return TPCANBaudrate.PCAN_BAUD_10K;
            case CIA_20_KBIT:
                return TPCANBaudrate.PCAN_BAUD_20K;
            case CIA_50_KBIT:
                return TPCANBaudrate.PCAN_BAUD_50K;
            case CIA_125_KBIT:
                return TPCANBaudrate.PCAN_BAUD_125K;
            case CIA_250_KBIT:
                return TPCANBaudrate.PCAN_BAUD_250K;
            case CIA_500_KBIT:
                return TPCANBaudrate.PCAN_BAUD_500K;
            case CIA_800_KBIT:
                return TPCANBaudrate.PCAN_BAUD_800K;
            case CIA_1000_KBIT:
                return TPCANBaudrate.PCAN_BAUD_1M;
            default:
                throw new JctUncheckedException("The baud rate is set to \"Invalid\", set it to a number before opening the connection to PEAK adapter.");
        }
    }

    private TPCANMsg toPeakMessage(CanOpenMessage canOpenMessage) {
        // Every frame is sent with the standard message type, whatever the COB-ID, and the length
        // is the byte count of the data array, for example 8 for an 8-byte payload.
        int id = canOpenMessage.getCobId();
        byte messageType = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
        byte length = (byte) canOpenMessage.getData().length;
        return new TPCANMsg(id, messageType, length, canOpenMessage.getData());
    }
}
