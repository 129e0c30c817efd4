package com.mitatro.jct.ixxat;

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

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.IVciDevice;
import de.ixxat.vci3.IVciDeviceManager;
import de.ixxat.vci3.VciServer;
import de.ixxat.vci3.bal.BalFeatures;
import de.ixxat.vci3.bal.IBalObject;
import de.ixxat.vci3.bal.IBalResource;
import de.ixxat.vci3.bal.can.CanBitrate;
import de.ixxat.vci3.bal.can.CanCapabilities;
import de.ixxat.vci3.bal.can.CanCyclicTxMessage;
import de.ixxat.vci3.bal.can.CanMessage;
import de.ixxat.vci3.bal.can.ICanChannel;
import de.ixxat.vci3.bal.can.ICanControl;
import de.ixxat.vci3.bal.can.ICanMessageReader;
import de.ixxat.vci3.bal.can.ICanMessageWriter;
import de.ixxat.vci3.bal.can.ICanScheduler;
import de.ixxat.vci3.bal.can.ICanSocket;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link CanAdapter} for the IXXAT adapters. Implementation uses de.ixxat.vci3 package.
 */
class IxxatAdapter implements CanAdapter {
	/**
	 * Commons Logging logger named after the runtime class; the manager's separate
	 * disposeVciObject logs through its own inherited log.
	 */
	private final Log log = LogFactory.getLog (getClass ());

	/**
	 * The index of the sync message in the scheduler.
	 */
	private static final int INDEX_OF_SYNC_MSG=0;
	private static final int POLLING_TIME_THREAD_STOP_MS=2;
	private static final int MAXIMUM_WAITING_THREAD_STOP_MS=1000;
	private static final int POLLING_TIME_THREAD_START_MS=2;
	private static final int MAXIMUM_WAITING_THREAD_START_MS=1000;
	/**
	 * lockIsOpen guards the open/closed transition and every use of the device handles that
	 * close() disposes.
	 */
	private final Object lockIsOpen=new Object();
	/**
	 * lockIsSyncing guards canScheduler and syncCounter, so sync start/stop never overlaps
	 * scheduler creation or disposal.
	 */
	private final Object lockIsSyncing=new Object();
	/**
	 * isOpen and isSyncing are volatile so isSyncing() can read them without taking a lock.
	 */
	private volatile boolean isOpen;
	private volatile boolean isSyncing;
	private IVciDevice vciDevice = null;
	private IBalObject busAccessLayerObject = null;
	private ICanControl canControl = null;
	private ICanSocket canSocket = null;
	private ICanScheduler canScheduler = null;
	private ICanChannel canChannel = null;
	private ICanMessageReader canMessageReader = null;
	private ICanMessageWriter canMessageWriter = null;
	private CanCyclicTxMessage canCyclicTxMessage = null;
	private boolean isSyncConfigured = false;
	private CanCapabilities canCapabilities = null;
	/**
	 * Sync period in milliseconds, as passed to setSyncCycleTime; must be above 0 before the first
	 * startSync.
	 */
	private float syncCyleTime = 0;
	private RunnableIxxatReader runnableCanReader;
	private final Object lockCanReader=new Object();
	
	private CanAdapterDescriptor adapterDescriptor;

	/**
	 * The last properties which were passed on {@link #open(CanParameters)} or null if not
	 * yet opened.
	 */
	private CanParameters canParameters;

	/**
	 * Reference count of startSync calls not yet matched by stopSync. Only the 0→1 and 1→0
	 * transitions touch the scheduler.
	 */
	private int syncCounter = 0;

	/**
	 * Guarded by its own monitor; notifyCanReceivers holds it while calling the receivers.
	 */
	private List<CanReceiver> canReceivers = new ArrayList<>();

	IxxatAdapter(CanAdapterDescriptor adapterDescriptor) {
		this.adapterDescriptor = adapterDescriptor;
		this.isOpen=false;
		this.isSyncing=false;
	}

	@Override
	public void open(final CanParameters canParameters) throws JctResourceException {
		log.debug("Opening IXXAT adapter: " + canParameters);

		// Calling open() again while open returns at once and ignores the new parameters.
		synchronized (lockIsOpen) {
			if (isOpen) {
				log.debug("IXXAT adapter already open");
				return;
			}

			VciServer vciServer = null;
			IVciDeviceManager deviceManager = null;
			IBalResource busLayerAccessResource = null;
			BalFeatures busLayerAccessFeatures = null;
			// Stored before initialization, so the parameters stay recorded even if open() then
			// fails.
			this.canParameters = canParameters;
			short socketNumber = 0;
			// Handles left from an earlier session are cleared, so a failed open releases only its own.
			vciDevice = null;
			busAccessLayerObject = null;
			canControl = null;
			canSocket = null;
			synchronized (lockIsSyncing) {
				canScheduler = null;
			}
			canChannel = null;
			canMessageReader = null;
			canMessageWriter = null;

			// Any failure here propagates as JctResourceException after the finally block, so
			// isOpen stays false and no reader thread is started.
			try {
				vciServer = new VciServer();
				deviceManager = vciServer.GetDeviceManager();
				Long vciId = (Long) adapterDescriptor.getImplementationSpecificId();
				vciDevice = deviceManager.OpenDevice(vciId);

				if (vciDevice != null) {
					busAccessLayerObject = vciDevice.OpenBusAccessLayer();
				}

				busLayerAccessFeatures = busAccessLayerObject.GetFeatures();
				if (busLayerAccessFeatures.m_awBusType[socketNumber] == 1) {
					busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 0);
					canControl = (ICanControl) busLayerAccessResource;
					busLayerAccessResource = null;
					busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 2);
					canSocket = (ICanSocket) busLayerAccessResource;
					busLayerAccessResource = null;
					busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 1);
					// Published under lockIsSyncing because startSync/stopSync read canScheduler
					// under that lock.
					synchronized (lockIsSyncing) {
						canScheduler = (ICanScheduler) busLayerAccessResource;
					}
					if (canSocket == null) {
						throw new JctResourceException("canSocket is null");
					}

					canChannel = canSocket.CreateChannel(false);
					canCapabilities = canSocket.GetCapabilities();

					if (canChannel == null) {
						throw new JctResourceException("canChannel is null");
					}
					canChannel.Initialize((short) 32767, (short) 32767);
					canChannel.Activate();

					canMessageReader = canChannel.GetMessageReader();
					canMessageWriter = canChannel.GetMessageWriter();

					if (canControl == null) {
						throw new JctResourceException("canControl is null");
					}
					CanBitrate convertedBitrate = convertBitrate(canParameters.getBitrate());
					canControl.InitLine(7, convertedBitrate);
					canControl.SetAccFilter(1, 0, 0);
					canControl.StartLine();

				}
			} catch (Throwable e) {
				// close() returns early while isOpen is false, so the objects opened so far are
				// released here.
				disposeVciObject(canSocket);
				disposeVciObject(canChannel);
				disposeVciObject(canControl);
				synchronized (lockIsSyncing) {
					disposeVciObject(canScheduler);
				}
				disposeVciObject(busAccessLayerObject);
				disposeVciObject(canMessageReader);
				disposeVciObject(canMessageWriter);
				disposeVciObject(vciDevice);
				throwJctResourceException(e, "Failed to initialize the IXXAT device (make sure it is not already used)");
			} finally {
				// The server and device manager are needed only to open the device. The device and
				// socket objects live on until close().
				disposeVciObject(vciServer);
				disposeVciObject(deviceManager);
			}

			// A fresh open must add the sync message to the new scheduler again.
			isSyncConfigured = false;
			setUpReadingThread();
			
			isOpen = true;
		}
	}


	@Override
	public void close() {
		log.debug("IXXAT close()");

		synchronized (lockIsOpen) {
			if (!isOpen) {
				return;
			}

			// The reader thread is stopped before the reader it polls is disposed.
			stopReaderThread();

			// Line stop/reset failures are swallowed so the disposals below still run.
			try {
				if (canControl != null) {
					canControl.StopLine();
					canControl.ResetLine();
				}
			} catch (Throwable e) {
			}

			disposeVciObject(canSocket);
			disposeVciObject(canChannel);
			disposeVciObject(canControl);
			synchronized (lockIsSyncing) {
				disposeVciObject(canScheduler);
				syncCounter = 0;
				isSyncing = false;
			}
			disposeVciObject(busAccessLayerObject);
			disposeVciObject(canMessageReader);
			disposeVciObject(canMessageWriter);
			disposeVciObject(vciDevice);

			isOpen = false;
		}
	}

	@Override
	public void sendMessage(final CanOpenMessage message) throws JctResourceException {
		log.debug("Sending message through IXXAT: " + message);

		// Holding lockIsOpen keeps close() from disposing the writer during a write.
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException("Cannot send before open() has been called");
			}

			CanMessage ixxatCanMessage = IxxatAdapter.toIxxatMessage(message);
			try {
				canMessageWriter.WriteMessage(ixxatCanMessage);
			} catch (Throwable e) {
				throwJctResourceException(e, "Unable to send message");
			}
		}
	}

	@Override
	public String toString() {
		return "IxxatAdapter [isOpen=" + isOpen + ", parameters=" + getCanParameters() + ", descriptor="
				+ adapterDescriptor + "]";
	}

	@Override
	public void startSync() throws JctResourceException {
		// lockIsOpen is held throughout, so close() cannot dispose the scheduler during the setup.
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException("Cannot startSync: not open");
			}

			synchronized (lockIsSyncing) {
				// Nested callers only bump the counter; the first caller alone configures and starts
				// the scheduler.
				if (syncCounter > 0) {
					incrementSyncCounter();
					return;
				}
				assertNotNull("canScheduler",canScheduler);
				if(! isSyncConfigured) {
					setupSyncMessage();
				}
				try {
					// The sync message is started without a limit on the number of repeats.
					canScheduler.StartMessage(INDEX_OF_SYNC_MSG, 0);
				} catch (Throwable e) {
					throwJctResourceException(e, "The start of the SYNC message generated an error.");
				}
				incrementSyncCounter();
				isSyncing = true;
			}
		}
	}

	static void assertNotNull(String name, Object value) {
		if(value == null) {
			throw new JctUncheckedException(name + " is null");
		}
	}

	@Override
	public void stopSync() throws JctResourceException {
		// Holding lockIsOpen keeps close() from disposing the scheduler while it is stopped.
		synchronized (lockIsOpen) {
			synchronized (lockIsSyncing) {
				// Throws if the counter is already 0; only the last matching stop halts the scheduler.
				if(decrementSyncCounter() != 0) {
					return;
				}
				assertNotNull("canScheduler",canScheduler);
				try {
					canScheduler.StopMessage(INDEX_OF_SYNC_MSG);
					canScheduler.RemMessage(INDEX_OF_SYNC_MSG);
					// Only the scheduler part is suspended, it is not reset.
					canScheduler.Suspend();
					// The message was removed, so the next startSync must add it again via
					// setupSyncMessage.
					isSyncConfigured = false;
				} catch (Throwable e) {
					throwJctResourceException(e, "in stopSync");
				}
				isSyncing = false;
			}
		}
	}

	public double getBusLoad() throws JctResourceException {
		// Holding lockIsOpen keeps close() from disposing the control during the query.
		synchronized (lockIsOpen) {
			// Returns NaN when closed, when the capability bit is not reported, or before open() has
			// set up the control.
			if (isBusloadFeatureAvailable(isOpen, canCapabilities, canControl)) {
				try {
					return canControl.GetLineStatus().m_bBusLoad;
				} catch (Throwable e) {
					throwJctResourceException(e, "Getting bus load");
					// throwJctResourceException always throws; this return only satisfies the
					// compiler.
					return Double.NaN;
				}
			} else
				return Double.NaN;
		}
	}

	@Override
	public boolean isOpen() {
		synchronized (lockIsOpen) {
			return isOpen;
		}
	}

	@Override
	public boolean isSyncing() {
		return isSyncing;
	}

	@Override
	public void setSyncCycleTime(int syncCycleTime) {
		this.syncCyleTime = syncCycleTime;
	}

	@Override
	public void addCanReceiver(CanReceiver canReceiver) {
		synchronized (canReceivers) {
			canReceivers.add(canReceiver);
		}
	}

	@Override
	public void removeCanReceiver(CanReceiver canReceiver) {
		synchronized (canReceivers) {
			canReceivers.remove(canReceiver);
		}
	}

	/**
	 * Runs on the reader thread. An exception from one receiver is logged and the remaining
	 * receivers still get the message.
	 */
	public void notifyCanReceivers(CanOpenMessage message) {
		synchronized (canReceivers) {
			for (CanReceiver canReceiver : canReceivers) {
				try {
					canReceiver.accept(message);
				} catch (Exception e) {
					log.warn("Error in message handler", e);
				}
			}
		}
	}

	/**
	 * Converts a {@link Bitrate} to the corresponding bitrate for the IXXAT adapter.
	 * 
	 * @param bitrate the bitrate to be converted.
	 * @return the corresponding bitrate value for the adapter.
	 * @throws JctUncheckedException if the bitrate is unknown.
	 */
	static CanBitrate convertBitrate(Bitrate bitrate) {
		// A null bitrate fails in the switch and is reported as "Converting bit rate null".
		try {
			switch (bitrate) {
			case CIA_10_KBIT:
				return new CanBitrate(10000);
			case CIA_20_KBIT:
				return new CanBitrate(20000);
			case CIA_50_KBIT:
				return new CanBitrate(50000);
			case CIA_125_KBIT:
				return new CanBitrate(125000);
			case CIA_250_KBIT:
				return new CanBitrate(250000);
			case CIA_500_KBIT:
				return new CanBitrate(500000);
			case CIA_800_KBIT:
				return new CanBitrate(800000);
			case CIA_1000_KBIT: {
				CanBitrate bitrate1 = new CanBitrate(1000000);
				return bitrate1;
			}
			// Enum values without a case here end in "Unsupported bit rate".
			default:
				break;
			}
		} catch (Throwable e) {
			throw new JctUncheckedException("Converting bit rate " + bitrate, e);
		}
		throw new JctUncheckedException("Unsupported bit rate: " + bitrate);
	}

	private void stopReaderThread() {
		if (runnableCanReader != null) {
			runnableCanReader.stop();
			try {
				// Polls every 2 ms for up to 1000 ms. On timeout it only logs, so close() goes on
				// to dispose the device.
				TimeUtils.waitUntil(runnableCanReader::isStopped, POLLING_TIME_THREAD_STOP_MS, MAXIMUM_WAITING_THREAD_STOP_MS,
						"Waiting for reader thread to stop");
			} catch (JctProtocolException | JctResourceException e) {
				log.error("Stopping the reader thread failed within " + MAXIMUM_WAITING_THREAD_STOP_MS + "ms.");
			}
		}
	}

	private void setupSyncMessage() throws JctResourceException {
		if (canScheduler == null) {
			throw new JctUncheckedException("canScheduler is null");
		}

		if (syncCyleTime <= 0) {
			throw new JctUncheckedException("syncCyleTime is " + syncCyleTime);
		}

		// Milliseconds to seconds, divided by the seconds per tick. E.g. 10 ms with an 8000
		// divisor at 80 MHz: 0.01 / 0.0001 = 100 ticks.
		float cycleTime = (syncCyleTime/1000) / getCycleTicks();
		// Capped at the device's m_dwCmsMaxTicks.
		cycleTime = (cycleTime > canCapabilities.m_dwCmsMaxTicks) ? canCapabilities.m_dwCmsMaxTicks : cycleTime;

		// The message is built once and then reused; its period follows setSyncCycleTime.
		if (canCyclicTxMessage == null) {
			canCyclicTxMessage = new CanCyclicTxMessage();
			canCyclicTxMessage.m_abData = new byte[0];
			canCyclicTxMessage.m_bDataLength = 0;
			canCyclicTxMessage.m_bIncrMode = 0;
			// SYNC frame: identifier 0x080, no data bytes.
			canCyclicTxMessage.m_dwIdentifier = 0x080;
			canCyclicTxMessage.m_fExtendedFrameFormat = false;
			canCyclicTxMessage.m_fRemoteTransmissionRequest = false;
			canCyclicTxMessage.m_fSelfReception = true;
		}
		// The cast to short drops any fractional tick.
		canCyclicTxMessage.m_wCycleTime = (short) cycleTime;

		if(log.isDebugEnabled()) {
			log.debug("setupSyncMessage: getCycleTicks()=" + getCycleTicks());
			log.debug("setupSyncMessage: canCyclicTxMessage=" + ToStringBuilder.reflectionToString(canCyclicTxMessage));
		}


		// Connects the sync message to the scheduler.
		try {
			canScheduler.Resume();
			canScheduler.AddMessage(canCyclicTxMessage, INDEX_OF_SYNC_MSG);
			
			isSyncConfigured = true;
		} catch (Throwable e) {
			throwJctResourceException(e, "in setupSyncMessage");
		}
	}

	private float getCycleTicks() throws JctResourceException {
		CanCapabilities canCapabilitiesTmp = null;
		try {
			canCapabilitiesTmp = canSocket.GetCapabilities();
		} catch (Throwable e) {
			throwJctResourceException(e,"Error in GetCapabilities");
		}
		// The divisor is cast first so the division is done in float, not integer.
		float tmp = (float) canCapabilitiesTmp.m_dwCmsDivisor / canCapabilitiesTmp.m_dwClockFreq;
		return tmp;
	}

	private static CanMessage toIxxatMessage(final CanOpenMessage message) {
		
		CanMessage ixxatMsg = new CanMessage();
		ixxatMsg.m_dwIdentifier = message.getCobId();
		ixxatMsg.m_abData = message.getData();
		ixxatMsg.m_bDataLength = message.getDataLength();
		ixxatMsg.m_fExtendedFrameFormat = message.isExtendedFrameFormat();
		ixxatMsg.m_fRemoteTransmissionRequest = message.isRtrMsg();
		// Only the low 32 bits of the timestamp are kept.
		ixxatMsg.m_dwTimestamp = (int) message.getTimeStamp();
		ixxatMsg.m_fSelfReception = message.isSelfSend();
		
		return ixxatMsg;
	}

	/**
	 * Disposes a VCI object.
	 * 
	 * @param o object to be disposed, must be an instance of IDisposable or null
	 */
	private void disposeVciObject(Object o) {
		if (o != null) {
			// Casting before the try means a non-IDisposable argument throws ClassCastException
			// instead of being logged.
			IDisposable dis = (IDisposable) o;
			try {
				dis.Dispose();
			} catch (Throwable e) {
				log.error("Error disposing", e);
			}
		}
	}

	/**
	 * Something went wrong while interacting with the IXXAT device - throw a JctResourceException.
	 * 
	 * @param e       the throwable caught
	 * @param message the context in which the exception occurred
	 * @throws JctResourceException always
	 */
	static void throwJctResourceException(Throwable e, String message) throws JctResourceException {
		throw new JctResourceException(message, e);
	}

	/**
	 * Increments the {@link #syncCounter} by one.
	 * 
	 * @return the new value of {@link #syncCounter}
	 */
	private int incrementSyncCounter() {
		log.debug("incrementSyncCounter: currently at " + syncCounter);
		return ++syncCounter;
	}

	/**
	 * Decrements the {@link #syncCounter} by one.
	 * 
	 * @return the new value of {@link #syncCounter}
	 */
	private int decrementSyncCounter() {
		log.debug("decrementSyncCounter: from " + syncCounter + " to " + (syncCounter - 1));
		// Guards against a stopSync with no matching startSync.
		if (syncCounter <= 0) {
			throw new JctUncheckedException("Sync already stopped.");
		}
		return --syncCounter;
	}

	/**
	 * Checks if the requested feature 'BUSLOAD' is available for the current adapter by the actual state of the adapter.
	 *
	 * @param isOpen the state of the adapter if the adapter is open or not
	 * @param canCapabilities the capabilities of the adapter as object
	 * @param canControl the 'ICanControl' which is necessary to set-up the adapter
	 * @return whether the feature 'BUSLOAD' is available for the adapter based on the actual state
	 */
	private boolean isBusloadFeatureAvailable(boolean isOpen, CanCapabilities canCapabilities, ICanControl canControl) {
		return isOpen && canCapabilities != null && (canCapabilities.m_dwFeatures
				& 0x10) != 0 && canControl != null;
	}

	/**
	 * Reuses a reader that is still running; a new one is created only if there is none or the old
	 * one has stopped.
	 */
	private void setUpReadingThread() {
		synchronized (lockCanReader) {
			if (runnableCanReader != null) {
				if (!runnableCanReader.isStopped())
					return;
				log.debug("The CanReader thread stopped, creating a new one");
			} else {
				log.debug("Creating CanReader thread");
			}
			runnableCanReader = new RunnableIxxatReader(canMessageReader);
			runnableCanReader.addReceiverListener(this::notifyCanReceivers);
			new Thread(runnableCanReader).start();
			try {
				// Waits up to 1000 ms for the thread to report running; a timeout is only logged
				// and open() still succeeds.
				TimeUtils.waitUntil(runnableCanReader::isRunning, POLLING_TIME_THREAD_START_MS, MAXIMUM_WAITING_THREAD_START_MS,
						"Timeuot starting the can reader thread.");
			} catch (JctProtocolException | JctResourceException e) {
				log.error("Timeuot starting the can reader thread.", e);
			}
		}
	}


	@Override
	public CanParameters getCanParameters() {
		return canParameters;
	}
}
