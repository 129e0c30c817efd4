package com.mitatro.jct.ixxat;

import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.CommunicationTracing;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.can.CanMessage;
import de.ixxat.vci3.bal.can.ICanMessageReader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads CAN messages from an IXXAT message reader and dispatches them to the
 * registered receivers.
 */
public class RunnableIxxatReader implements Runnable {
	/**
	 * Context text passed to every JctResourceException raised while reading.
	 */
	private static final String READING_MESSAGE = "Reading message"; //$NON-NLS-1$

	/**
	 * Result code the reader reports when its queue is empty; it ends a drain pass without being
	 * an error.
	 */
	private static final int ERROR_NO_MESSAGE_AVAILABLE = 0xE0010012;
	
	/**
	 * RUNNING is set by run(), STOPPING by stop() or a fatal error, and STOPPED only once run()
	 * has left its loop.
	 */
	private enum State {
		RUNNING, STOPPING, STOPPED
	};

	private final Object currentStateLock = new Object();
	private volatile State currentState = State.STOPPED;

	private ICanMessageReader canMessageReader;
	private List<CanReceiver> canReceiverList = new ArrayList<>();

	// Logger
	private final Log log = LogFactory.getLog(this.getClass());

	/**
	 * When true, every dispatched message is buffered so an overloaded pass can be logged with its
	 * contents.
	 */
	private boolean warnAboutQueueOverflows = true;
	private List<CanOpenMessage> overflowList = new ArrayList<>();

	/**
	 * A pass reading 500 to 999 messages is logged at info level, and 1000 or more at warn level.
	 */
	private final static int THRESHOLD_MESSAGES_IN_QUEUE_INFO = 500;
	private final static int THRESHOLD_MESSAGES_IN_QUEUE_WARN = 1000;

	
	/**
	 * Creates a new instance of {@link RunnableIxxatReader}.
	 */
	public RunnableIxxatReader(ICanMessageReader canMessageReader) {
		this.canMessageReader = canMessageReader;
		clearReceiverList();
	}

	/**
	 * IXXAT implementation of the method {@link Runnable#run()}.
	 */
	@Override
	public void run() {
		log.debug("RunnableIxxatReader is now running"); //$NON-NLS-1$
		// Entering RUNNING here, not in the constructor, means isRunning() turns true only once
		// the thread executes.
		synchronized(currentStateLock) {
			if (currentState != State.STOPPING) {
				currentState = State.RUNNING;
			}
		}

		long lastLoop = System.currentTimeMillis();
		long counter = 0;
		// The loop exits only after a state change to STOPPING, from stop(), a resource error or
		// an interrupt.
		while ( currentState == State.RUNNING ) {
			try {
				long now = System.currentTimeMillis();
				//this is the loop counter
				counter++;
				//this is the message counter for the last loop
				long read = fetchAndDispatchIncomingMessages();

				if (warnAboutQueueOverflows) {
					warnAboutQueueOverflows(lastLoop, now, counter, read);
				}

				// Waits up to 10 ms for new messages before the next drain pass.
				canMessageReader.WaitFor(10);
				lastLoop = now;
			} catch (JctResourceException e) {
				log.error("Resource error while fetching messages, stopping reading thread. ", e); //$NON-NLS-1$
				synchronized(currentStateLock) {
					currentState = State.STOPPING;
				}
			} catch (JctProtocolException e) {
				log.error("Protocol error while fetching messages.", e); //$NON-NLS-1$
			} catch (InterruptedException e) {
				log.error("Interupted while fetching messages, stopping reading thread.", e); //$NON-NLS-1$
				// Restores the interrupt flag so the owner of the thread can still see it.
				Thread.currentThread().interrupt(); // set interrupt flag
				synchronized(currentStateLock) {
					currentState = State.STOPPING;
				}
			} catch (Throwable e) {
				// These two exact messages are dropped without logging; any other throwable is
				// logged and reading continues.
				if (("WaitForSingleObject failed with errorcode: 0x00000000".equals(e.getMessage())) ||       //$NON-NLS-1$
					("WaitForSingleObject failed with errorcode: 0x0000007F".equals(e.getMessage()))) {     //$NON-NLS-1$
					// these "errors" are ignored
				} else {
					log.error("Got exception", e); //$NON-NLS-1$
				}
			}
		}
		
		// Receivers are dropped on exit, so they must be registered again before the reader is
		// restarted.
		clearReceiverList();
		synchronized(currentStateLock) {
			currentState = State.STOPPED;
		}
	}

	/**
	 * elapsed is measured from the start of the previous pass, e.g. lastLoop 1000 and now 1012 log
	 * 12ms.
	 */
	private void warnAboutQueueOverflows(long lastLoop, long now, long counter, long read) {
		if(read >= THRESHOLD_MESSAGES_IN_QUEUE_INFO) {
			long elapsed = now - lastLoop;

			String messagesString = null;
			synchronized(overflowList) {
				messagesString = overflowList.stream()
						.map(CanOpenMessage::toString) // For each message, get string representation
					    .collect(Collectors.joining("\n")); //$NON-NLS-1$
			}

			String logMessage = 
					String.format("RunnableIxxatReader: found %d messages in the queue, the system seems overloaded.%n" +//$NON-NLS-1$
					  "Loop count: %d%n" + //$NON-NLS-1$
					  "Time since last check: %dms%n" + //$NON-NLS-1$
					  "Messages:%n%s", //$NON-NLS-1$
					  read, counter, elapsed, messagesString); 
						
			if(read >= THRESHOLD_MESSAGES_IN_QUEUE_WARN) {
				log.warn(logMessage);
			} else {
				log.info(logMessage);
			}
		}
		// Cleared on every pass, whether or not a threshold was reached, so a report lists only
		// this pass's messages.
		clearOverflowList();
	}


	/**
	 * Adds receiver listener class.
	 * 
	 * @param canReceiver The receiver class.
	 */
	public void addReceiverListener(CanReceiver canReceiver) {
		// Duplicates are ignored, so each receiver gets a message once per dispatch.
		synchronized(canReceiverList) {
			if (!canReceiverList.contains(canReceiver)) {
				canReceiverList.add(canReceiver);
			}
		}
	}

	/**
	 * Removes receiver listener class.
	 * 
	 * @param canReceiver The receiver class.
	 */
	public void removeReceiverListener(CanReceiver canReceiver) {
		synchronized(canReceiverList) {
			if (canReceiverList.contains(canReceiver)) {
				canReceiverList.remove(canReceiver);
			}
		}
	}

	/**
	 * Interrupts the reading thread execution.
	 */
	public void stop() {
		// This only requests the stop; the thread finishes its current message and then sets
		// STOPPED.
		synchronized(currentStateLock) {
			currentState = State.STOPPING;
		}
	}

	/**
	 * Sets the instance of {@code ICanMessageReader} to be used to
	 * read CAN messages from the bus.
	 * 
	 * @param canMessageReader The reader to be used.
	 */
	public void setCanMessageReader(ICanMessageReader canMessageReader) {
		this.canMessageReader = canMessageReader;
	}

	/**
	 * Clears the list of receiver classes.
	 */
	private void clearReceiverList() {
		synchronized(canReceiverList) {
		canReceiverList.clear();
		}
	}

	/**
	 * Reads and dispatches the messages received by the CAN channel until no
	 * more message is available or the reader is no longer running.
	 * 
	 * @return The number of messages read.
	 * @throws JctProtocolException
	 * @throws JctResourceException
	 * 
	 */
	private long fetchAndDispatchIncomingMessages() throws JctResourceException, JctProtocolException {
		long messagesCounter = 0;
		// A message read while the state leaves RUNNING is still dispatched but not counted.
		// Skipped non-data frames are counted.
		while (fetchAndDispatchIncomingMessage()) {
			if (currentState != State.RUNNING) {
				break;
			}
			messagesCounter++;
		}
		return messagesCounter;
	}

	private boolean fetchAndDispatchIncomingMessage() throws JctResourceException, JctProtocolException {
		CanMessage ixxatMessage;
		try {
			ixxatMessage = canMessageReader.ReadMessage();
		} catch (VciException e) {
			if (e.m_hResult == ERROR_NO_MESSAGE_AVAILABLE) {
				return false; // no more messages
			} else {
				throw new JctResourceException(READING_MESSAGE, e);
			}
		} catch (IllegalArgumentException e) {
			// Not a data message, ignore and continue
			if (e.getMessage().equals("Message is not CAN_MSGTYPE_DATA")) { //$NON-NLS-1$
				// Returning true keeps draining past a non-data frame instead of treating it as an
				// empty queue.
				return true;
			} else {
				throw new JctResourceException(READING_MESSAGE, e);
			}
		} catch (Throwable e) {
			throw new JctResourceException(READING_MESSAGE, e);
		}		
		final CanOpenMessage ourMessage = toOurMessage(ixxatMessage);
		CommunicationTracing.notifyTracers(ourMessage.toString());

		notifyCanReceivers(ourMessage);

		if (warnAboutQueueOverflows) {
			synchronized(overflowList) {
				overflowList.add(ourMessage);
			}
		}
		
		return true;
	}

	private void notifyCanReceivers(final CanOpenMessage message) throws JctProtocolException, JctResourceException {
		// Receivers run while the list lock is held, so add and remove calls from other threads
		// wait until dispatch ends.
		synchronized(canReceiverList) {
			for (CanReceiver canReceiver : canReceiverList) {
				canReceiver.accept(message);
	
				// Once stopping or interrupted, the remaining receivers do not get this message.
				if (Thread.currentThread().isInterrupted() || currentState != State.RUNNING) {
					return;
				}
			}
		}
	}

	/**
	 * Converts a {@link CanMessage} to a {@link CanOpenMessage} message type.
	 * 
	 * @param ixxatMsg The {@link CanMessage}.
	 * @return The {@link CanOpenMessage} message type.
	 */
	private static CanOpenMessage toOurMessage(CanMessage ixxatMsg) {
		CanOpenMessage msg = new CanOpenMessage();
		msg.setCobId(ixxatMsg.m_dwIdentifier);
		msg.setData(ixxatMsg.m_abData);
		msg.setDataLength(ixxatMsg.m_bDataLength);
		msg.setExtendedFrameFormat(ixxatMsg.m_fExtendedFrameFormat);
		msg.setRtrMsg(ixxatMsg.m_fRemoteTransmissionRequest);
		msg.setTimeStamp(ixxatMsg.m_dwTimestamp);
		msg.setSelfSend(ixxatMsg.m_fSelfReception);

		return msg;
	}

	public boolean isStopped() {
		synchronized(currentStateLock) {
			return currentState == State.STOPPED;
		}
	}
	
	public boolean isRunning() {
		synchronized(currentStateLock) {
			return currentState == State.RUNNING;
		}
	}
	
	public void setWarnAboutQueueOverflows (boolean warnAboutQueueOverflows) {
		this.warnAboutQueueOverflows = warnAboutQueueOverflows;
		// Clearing on every toggle keeps messages buffered under an earlier setting out of later
		// reports.
		clearOverflowList();
	}
	
	public boolean getWarnAboutQueueOverflows () {
		return warnAboutQueueOverflows;
	}

	private void clearOverflowList () {
		synchronized(overflowList) {
			overflowList.clear();
		}
	}
}
