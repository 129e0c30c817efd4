/*
 * Drains a PEAK channel's receive queue on its own thread. run() loops until stop() is called or
 * the ChannelItem's working flag is cleared; each pass reads messages until the queue reports
 * empty, converts each to a CanOpenMessage, traces it and passes it to every registered listener.
 * A read error or a listener's JctResourceException or JctProtocolException ends the loop. On exit
 * the listener list is emptied and isStopped turns true, which PeakAdapter polls when stopping the
 * reader and when deciding whether to start a new one.
 */
package com.mitatro.jct.peak;

import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.CommunicationTracing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import peak.can.ChannelItem;
import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANTimestamp;

public class RunnablePeakReader implements Runnable {

    private final Log logger = LogFactory.getLog(getClass());

    private PCANBasic pcanBasic;
    private ChannelItem channelItem = null;
    private volatile boolean keepRunning;
    private List<CanReceiver> canReceiverList = new ArrayList<>();
    private final Object lock = new Object();
    private volatile boolean isStopped;
    private volatile boolean stopRequested;


    public RunnablePeakReader(PCANBasic pcanBasic, ChannelItem channelItem) {

        this.pcanBasic = pcanBasic;
        this.channelItem = channelItem;
        this.keepRunning = false;
        // isStopped starts true and run() sets it false only once the thread runs, so a check made
        // right after start can still see a stopped reader.
        this.isStopped = true;
    }

    @Override
    public void run() {

        logger.debug("CanReadThread is now running");
        isStopped = false;
        // A stop() that arrives before the thread runs has set stopRequested, so the loop never
        // starts.
        synchronized (lock) {
            keepRunning = !stopRequested;
        }
        // When the queue is empty the inner method returns and this loop reads again at once, for
        // as long as both conditions hold.
        while (keepRunning && this.channelItem.getWorking()) {
            try {
                fetchAndDispatchIncomingMessages(this.channelItem.getHandle());
            } catch (JctResourceException | JctProtocolException e) {
                logger.error("CanReadThread ends after a read or receiver failure", e);
                // Failures end the thread rather than being retried; the adapter only notices
                // through isStopped.
                keepRunning = false;
            }
        }
        // Listeners are dropped before isStopped is set, so a reader that reports stopped
        // dispatches nothing more.
        clearReceiverList();
        isStopped = true;
    }

    public void addReceiverListener(CanReceiver canReceiver) {
        synchronized (canReceiverList) {
            // Duplicate registrations are ignored, so a listener is called at most once per
            // message.
            if (!this.canReceiverList.contains(canReceiver)) {
                this.canReceiverList.add(canReceiver);
            }
        }
    }

    public void removeReceiverListener(CanReceiver canReceiver) {
        synchronized (canReceiverList) {
            if (this.canReceiverList.contains(canReceiver)) {
                this.canReceiverList.remove(canReceiver);
            }
        }
    }


    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            // Clearing keepRunning ends both the outer loop and the inner fetch loop, after the
            // message being handled.
            keepRunning = false;
        }
    }

    public boolean isStopped() {

        return isStopped;
    }

    private void clearReceiverList() {
        synchronized (canReceiverList) {
            this.canReceiverList.clear();
        }
    }

    private long fetchAndDispatchIncomingMessages(TPCANHandle handle) throws JctResourceException, JctProtocolException {

        long messagesCounter = 0L;
        // The fetch runs before keepRunning is checked, so a message read just after stop() is
        // still dispatched.
        while (fetchAndDispatchIncomingMessage(handle) && keepRunning) {
            messagesCounter++;
        }
        return messagesCounter;
    }

    private boolean fetchAndDispatchIncomingMessage(TPCANHandle handle)
            throws JctResourceException, JctProtocolException {

        TPCANMsg canMessage = new TPCANMsg();
        TPCANTimestamp rcvTime = new TPCANTimestamp();

        TPCANStatus status = pcanBasic.Read(handle, canMessage, rcvTime);

        // An empty queue returns false to end the inner loop; any other non-OK status throws and
        // ends the thread.
        if (status == TPCANStatus.PCAN_ERROR_QRCVEMPTY) {
            return false;
        } else if (status != TPCANStatus.PCAN_ERROR_OK) {
            throw new JctResourceException("Reading a can message returned the PEAK adapter status " + status.toString());
        } else {
            CanOpenMessage ourMessage = toOurMessage(canMessage, rcvTime);
            CommunicationTracing.notifyTracers(ourMessage.toString());
            notifyCanReceivers(ourMessage);
        }
        return true;
    }

    private void notifyCanReceivers(CanOpenMessage message) throws JctProtocolException, JctResourceException {

        // Listeners are called while the list is locked, so add and remove wait until the whole
        // dispatch is done.
        synchronized (canReceiverList) {
            for (CanReceiver canReceiver : this.canReceiverList) {
                canReceiver.accept(message);
                // Dispatching ends early, and the reader stops, when the thread is interrupted
                if (Thread.currentThread().isInterrupted()) {
                    keepRunning = false;
                    break;
                }
            }
        }
    }

    private CanOpenMessage toOurMessage(TPCANMsg canMessage, TPCANTimestamp rcvTime) {

        CanOpenMessage returnMessage = new CanOpenMessage();
        // The data is copied, so the CanOpenMessage does not share the library message's array.
        returnMessage.setData(Arrays.copyOf(canMessage.getData(), canMessage.getData().length));
        returnMessage.setCobId(canMessage.getID());
        returnMessage.setDataLength(canMessage.getLength());
        // The millisecond timestamp is narrowed to int by the cast.
        returnMessage.setTimeStamp((int) rcvTime.getMillis());
        // Marked as received from the bus, not sent by this side.
        returnMessage.setSelfSend(false);
        return returnMessage;
    }
}
