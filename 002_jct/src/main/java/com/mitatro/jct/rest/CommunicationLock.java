package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.utils.TimeUtils;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/// Makes sure that no REST request is performed
/// while another one is in progress.
/// For this reason, every piece of code that performs
/// a REST operation must acquire this lock first.
/// 
/// This class also implements a default delay between REST requests.
public class CommunicationLock
{
	/// Automatically frees the lock upon closure
	public class Session implements AutoCloseable
	{
		@Override
		public void close()
		{
			freeLock();
		}
	}

	/// Does nothing upon closure.
	/// This is used when a thread tries to acquire the lock it is already holding.
	private class DummySession extends Session
	{
		@Override
		public void close()
		{
		}
	}

	private long delayBetweenRequestsMs;
	private long timeOfLastFreeLock = 0;

	/// Can be passed to setQueueLengthWarningThreshold to disable warnings
	static final public int THRESHOLD_DISABLED = -1;

	private int queueLengthWarningThreshold = 5;

	private ReentrantLock reentrantLock;

	private final Log log = LogFactory.getLog(getClass());

	public CommunicationLock(int delayBetweenRequests)
	{
		this.reentrantLock = new ReentrantLock();
		this.delayBetweenRequestsMs = delayBetweenRequests;
	}

	/// Acquires the lock and waits a suitable delay between requests
	/// @return Session object that must be closed after the operation
	public Session get()
	{
		// A thread that already holds the lock gets a session whose close() does nothing. Nested
		// get() calls therefore never unlock early. Only the outermost session frees the lock and
		// records the release time.
		if (reentrantLock.isHeldByCurrentThread())
		{
			return new DummySession();
		}

		// The count is read before locking and covers only other waiting threads, so it is a
		// snapshot that may already be stale.
		int queueLength = reentrantLock.getQueueLength();
		if (queueLength > 0)
		{
			// With the default threshold 5, up to four waiting threads are logged at debug level
			// and five or more at warn. A threshold of 0 warns whenever anyone waits; -1 never
			// warns.
			if (
				(queueLengthWarningThreshold > THRESHOLD_DISABLED) &&
				(queueLength >= queueLengthWarningThreshold)
				)
			{
				log.warn("REST queue length is " + queueLength);
			}
			else
			{
				log.debug("REST queue length is " + queueLength);
			}
		}

		reentrantLock.lock();
		// The delay is applied after acquiring the lock, so it spaces this request from the
		// previous holder's release.
		ensureDelayBetweenRequests();

		return new Session();
	}

	private void ensureDelayBetweenRequests()
	{
		// Example: delay 10 ms and last release 4 ms ago gives a 6 ms sleep. Before the first
		// release timeOfLastFreeLock is 0, so the result is negative and nothing is waited.
		long timeToWait = delayBetweenRequestsMs - (now() - timeOfLastFreeLock);
		if (timeToWait > 0)
		{
			try
			{
				// If the sleep is cut short, the interrupt flag is restored and the lock is still
				// kept, so the caller proceeds holding it.
				TimeUtils.sleep(timeToWait, "wait between REST requests");
			}
			catch(JctTimeoutException exc)
			{
				// Restore flag so that everything downstream
				// knows that there has been a problem
				Thread.currentThread().interrupt();
			}
		}
	}

	/// Use on Session.close().
	private void freeLock()
	{
		// Recorded before unlocking, while still holding the lock, so the next holder always sees
		// the time of this release.
		this.timeOfLastFreeLock = now();
		this.reentrantLock.unlock();
	}

	private long now()
	{
		return System.currentTimeMillis();
	}

	public long getDelayBetweenRequests()
	{
		return this.delayBetweenRequestsMs;
	}

	public void setDelayBetweenRequests(long delayBetweenRequestsMs)
	{
		this.delayBetweenRequestsMs = delayBetweenRequestsMs;
	}

	/// @return Queue length at which to generate a warning on the communication lock
	/// or THRESHOLD_DISABLED if the feature is disabled
	public int getQueueLengthWarningThreshold()
	{
		return this.queueLengthWarningThreshold;
	}

	/// @param queueLengthWarningThreshold Minimum number of pending tasks to cause
	/// a warning on the communication lock.
	/// Set to THRESHOLD_DISABLED to disable the feature
	/// @see #THRESHOLD_DISABLED
	public void setQueueLengthWarningThreshold(int queueLengthWarningThreshold)
	{
		this.queueLengthWarningThreshold = queueLengthWarningThreshold;
	}
}
