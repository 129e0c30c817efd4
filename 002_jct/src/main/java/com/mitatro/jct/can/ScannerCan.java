package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctAbortException;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be used to scan for CAN devices in the network.
 * It uses the given {@link CanAdapter} instance to read the vendor
 * ids of the connected CAN nodes.
 * 
 */
public class ScannerCan
{
	private CanAdapter canAdapter;
	@SuppressWarnings("squid:S1948")
	private ProgressListener progressListener = ProgressListener.DISCARDER;

	private static final OdAddress ADDRESS_VENDOR_ID = new OdAddress(0x1018, 1);
	/**
	 * With 40 threads the 127 node reads run at most 40 at a time; a node that stays silent holds
	 * its thread until its read fails or returns.
	 */
	private static final int NUMBER_OF_THREADS = 40;
	private static final int SCAN_TIMEOUT_MS = 10000;

	private final Object progressLock = new Object();
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Constructs a CAN device scanner using the given CAN adapter instance.
	 * @param canAdapter The CAN adapter used to communicate with the devices.
	 */
	public ScannerCan(CanAdapter canAdapter) {
		this.canAdapter = canAdapter;
	}

	/**
	 * Tries to contact all possible device ids in the CAN network
	 * and returns the active ones.
	 * @return The list of active CAN device ids.
	 */
	public List<Integer> scan() {
		List<Integer> nodeIds = new ArrayList<>();
		final int minNodeId = 1;
		final int maxNodeId = 127;
		// 127 - 1 + 1 = 127 ids, one latch count per id, so the latch reaches zero only after
		// every id has been tried.
		final int numberOfIds = maxNodeId - minNodeId + 1;
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
		CountDownLatch latch = new CountDownLatch(numberOfIds);
		List<OdDelegateCan> delegates = new ArrayList<>();

		for (int nodeId = minNodeId; nodeId <= maxNodeId; nodeId++)
		{
			// Effectively final copy of the loop variable so the lambda can capture it.
			int threadNodeId = nodeId;
			executor.execute(() -> {
				OdDelegateCan odDelegateCan = new OdDelegateCan(canAdapter, threadNodeId);
				// The delegate is registered before the read, so it is disposed even when the read
				// throws.
				synchronized (delegates)
				{
					if (executor.isShutdown())
					{
						// The scan has ended and its delegates were disposed, so this one is not used.
						try
						{
							odDelegateCan.dispose();
						}
						catch (JctUncheckedException e)
						{
							;
						}
						return;
					}
					delegates.add(odDelegateCan);
				}
				try
				{
					long vendorId = odDelegateCan.readRawNumber(ADDRESS_VENDOR_ID);
					log.debug(String.format("CAN node %d replied with vendor id %X", threadNodeId, vendorId));
					synchronized (nodeIds)
					{
						nodeIds.add(threadNodeId);
					}
				}
				catch (JctProtocolException | JctResourceException e)
				{
					;
				}
				// Counting down and reading the count under one lock gives each task a distinct
				// done value, 1 to 127, in order.
				synchronized (progressLock)
				{
					latch.countDown();
					long done = numberOfIds - latch.getCount();
					try
					{
						getProgressListener().accept(new ProgressState(done, numberOfIds, "Scanning CAN nodes"));
					}
					catch (JctAbortException e)
					{
						// An abort raised by the listener is swallowed, so the scan keeps going to
						// the end.
						;
					}
				}
			});
		}

		try
		{
			// The boolean result is ignored: after 10 s the scan continues with whatever nodes
			// have replied.
			latch.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			log.error("Interrupted", e);
			// An interrupt drops all results found so far.
			return new ArrayList<>();
		}
		finally
		{
			// Only stops new tasks; reads already running keep going.
			executor.shutdown();

			// Dispose all delegates, ignoring failures.
			synchronized (delegates)
			{
				for (OdDelegateCan delegate : delegates)
				{
					try
					{
						delegate.dispose();
					}
					catch (JctUncheckedException e)
					{
						;
					}
				}
			}
		}

		synchronized (nodeIds)
		{
			// The caller gets its own list, sorted ascending, not the one shared with the worker
			// threads.
			List<Integer> copy = new ArrayList<>(nodeIds);
			copy.sort( (a,b) -> a.compareTo(b) );
			return copy;
		}
	}

	/**
	 * Returns a listener which recieves progress updates of the CAN scan process.
	 * @return The current listener which receives progress updates.
	 */
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Sets the listener which recieves progress updates of the CAN scan process.
	 * @param progressListener The listener which should receive progress updates.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
}
