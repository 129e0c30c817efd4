/*
 * Drives a device's firmware sampling buffers through the object dictionary and turns their
 * contents into samples for the listener. The state objects built by buildExecutableState run the
 * sequence configuring, armed, sampling and idle, with disposing as the way out. Configuring
 * writes the channel, trigger and stop entries. Armed polls the status word until the firmware
 * reports activity. Sampling then mirrors the firmware buffers into a local copy through
 * IncrementalBuffersReader and emits rows of samples from that copy. Setters change only the
 * requested local configuration, and freezeLocalConfiguration copies it into the active one that
 * the states read.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.sampling.states.StateArmed;
import com.mitatro.jct.sampling.states.StateConfiguring;
import com.mitatro.jct.sampling.states.StateDisposed;
import com.mitatro.jct.sampling.states.StateDisposing;
import com.mitatro.jct.sampling.states.StateError;
import com.mitatro.jct.sampling.states.StateExecutable;
import com.mitatro.jct.sampling.states.StateIdle;
import com.mitatro.jct.sampling.states.StateSampling;
import com.mitatro.jct.utils.StatisticsLong;

import java.util.List;
import java.util.Optional;

/**
 * <p>Sampler delegate that uses the sampling buffers of the firmware.</p>
 *
 */
public class SamplerDelegateFirmwareV2 extends SamplerDelegate
{
	/**
	 * Local settings of this delegate; createClone gives the frozen copy that a sampling run uses.
	 */
	static class ConfigurationLocal
	{
		private int numberOfBuffersPerChannel = 1;
		private boolean provideSamplesAsSoonAsPossible = true;

		public int getNumberOfBuffersPerChannel()
		{
			return numberOfBuffersPerChannel;
		}

		public void setNumberOfBuffersPerChannel(int numberOfBuffersPerChannel)
		{
			this.numberOfBuffersPerChannel = numberOfBuffersPerChannel;
		}

		public boolean isProvideSamplesAsSoonAsPossible()
		{
			return provideSamplesAsSoonAsPossible;
		}

		public void setProvideSamplesAsSoonAsPossible(boolean provideSamplesAsSoonAsPossible)
		{
			this.provideSamplesAsSoonAsPossible = provideSamplesAsSoonAsPossible;
		}
		
		/**
		 * Copies both fields so later setter calls on the requested instance do not change a run
		 * already in progress.
		 */
		public ConfigurationLocal createClone()
		{
			ConfigurationLocal clone = new ConfigurationLocal();
			clone.numberOfBuffersPerChannel = this.numberOfBuffersPerChannel;
			clone.provideSamplesAsSoonAsPossible = this.provideSamplesAsSoonAsPossible;
			return clone;
		}
	}
	
	/**
	 * Changed only under configurationLock by the public setters; it takes effect only when
	 * freezeLocalConfiguration clones it.
	 */
	private final ConfigurationLocal configurationLocalRequested = new ConfigurationLocal();
	/**
	 * Stays null until freezeLocalConfiguration runs; the configuring and sampling states
	 * dereference it without a null check, so the freeze must come first.
	 */
	private ConfigurationLocal configurationLocalActive = null;
	
	//
	// Sampling duration statistics
	//	
	private static final int DURATION_STATISTICS_SAMPLE_SIZE = 10;
	/**
	 * Used as the mean durations before any read has been timed; with these values one array read
	 * counts as ten single reads.
	 */
	private static final double DURATION_STATISTICS_DEFAULT_VALUE_SINGLE = 1.0;
	private static final double DURATION_STATISTICS_DEFAULT_VALUE_ARRAY = 10.0;
	/**
	 * Timing history in milliseconds, filled by updateMirroredBuffer and used to choose between
	 * single-entry and whole-array reads.
	 */
	private StatisticsLong readSingleDurations = new StatisticsLong(DURATION_STATISTICS_SAMPLE_SIZE);
	private StatisticsLong readArrayDurations = new StatisticsLong(DURATION_STATISTICS_SAMPLE_SIZE);
	
	//
	// Start time of the current sampling
	//	
	private long currentSamplingStartTime;

	//
	// Constants from firmware
	//	
	private static final int INDEX_OF_FIRST_FIRMWARE_BUFFER = 0x5000;
	/**
	 * Firmware buffer n sits at index 0x5000 + n; subindex 0 holds the count of samples it
	 * contains and subindices 1 to 254 hold the samples.
	 */
	private static final int NUMBER_OF_SAMPLES_PER_BUFFER = 254;
	private static final int NUMBER_OF_BUFFERS = 12;
	
	/**
	 * <p>Constructor for SamplerDelegateFirmwareV2.</p>
	 *
	 * @param odDelegate a {@link OdDelegate} object.
	 */
	public SamplerDelegateFirmwareV2(OdDelegate odDelegate)
	{
		super(odDelegate);
		
		// Started after super() returns, so the field initializers above have already run when the
		// state machine thread first uses them.
		startStateMachineThread();
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Configuration
	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * <p>setNumberOfBuffersPerChannel.</p>
	 *
	 * @param number a int.
	 */
	public void setNumberOfBuffersPerChannel(int number)
	{
		synchronized(configurationLock)
		{
			configurationLocalRequested.numberOfBuffersPerChannel = number;
		}
	}
	
	/**
	 * <p>getNumberOfBuffersPerChannel.</p>
	 *
	 * @return a int.
	 */
	public int getNumberOfBuffersPerChannel()
	{
		synchronized(configurationLock)
		{
			return configurationLocalRequested.numberOfBuffersPerChannel;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void freezeLocalConfiguration()
	{
		// Takes no lock, unlike the setters, and copies the requested settings into the instance
		// used until the next freeze.
		configurationLocalActive = configurationLocalRequested.createClone();
	}

	/**
	 * <p>provideSamplesAsSoonAsPossible.</p>
	 *
	 * @param value a boolean.
	 */
	public void provideSamplesAsSoonAsPossible(boolean value)
	{
		synchronized(configurationLock)
		{
			configurationLocalRequested.provideSamplesAsSoonAsPossible = value;
		}
	}
	
	/**
	 * <p>provideSamplesAsSoonAsPossible.</p>
	 *
	 * @return a boolean.
	 */
	public boolean provideSamplesAsSoonAsPossible()
	{
		synchronized(configurationLock)
		{
			return configurationLocalRequested.provideSamplesAsSoonAsPossible;
		}
	}

	/**
	 * <p>getNumberOfSamplesPerBuffer.</p>
	 *
	 * @return a int.
	 */
	public int getNumberOfSamplesPerBuffer()
	{
		return NUMBER_OF_SAMPLES_PER_BUFFER;
	}

	/**
	 * <p>getNumberOfBuffers.</p>
	 *
	 * @return a int.
	 */
	public int getNumberOfBuffers()
	{
		return NUMBER_OF_BUFFERS;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// State control
	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected StateExecutable buildExecutableState(SamplerState state)
	{
		switch(state)
		{
		case IDLE: return new StateIdle(this);
		case ARMED: return new StateArmed(this)
			{
				@Override
				public SamplerState execute() throws JctProtocolException, JctResourceException
				{
					// Each channel has two bits in the status word; this mask selects the lower
					// bit of every pair and fullMask the upper bit.
					final int activeMask = getMaskForActiveChannels(configurationCommonActive.getChannels().size());
					final int fullMask = getMaskForBuffersFull(configurationCommonActive.getChannels().size());
					while(true)
					{
						// External requests are checked on every poll; requests that make no sense
						// while armed end in an unchecked exception rather than a state change.
						Optional<SamplerState> optionalState = getExternalRequest();
						if(optionalState.isPresent())
						{
							SamplerState requestedState = optionalState.get();
							switch(optionalState.get())
							{
							case CONFIGURING:
							case ERROR:
							case SAMPLING:
							case DISPOSING:
								throw new JctUncheckedException("Invalid state requested state: " + requestedState);
							case IDLE:
								resetFirmwareSampler();
								return SamplerState.IDLE;
							// Disposal passes through DISPOSING so that the firmware sampler is
							// reset before the DISPOSED state is reached.
							case DISPOSED:
								return SamplerState.DISPOSING;
							}
						}
						
						// wait until trigger condition met
						long statusWord = getSamplingStatusWord();
						boolean someChannelsActive = (statusWord & activeMask) != 0;
						boolean someBuffersFull = (statusWord & fullMask) != 0;
						// Polls with no pause until any channel reports activity or a full buffer;
						// either one counts as the trigger having fired.
						if(someBuffersFull || someChannelsActive)
						{
							return SamplerState.SAMPLING;
						}
					}
				}
				
			};
		case DISPOSED: return new StateDisposed(this);
		case CONFIGURING: return new StateConfiguring(this)
		{
			@Override
			public SamplerState execute() throws JctProtocolException, JctResourceException
			{
				configureFirmware();
				return SamplerState.ARMED;
			}
		};
		case DISPOSING: return new StateDisposing(this)
		{
			@Override
			public SamplerState execute() throws JctProtocolException, JctResourceException
			{
				resetFirmwareSampler();
				return SamplerState.DISPOSED;
			}
		};
		case ERROR: return new StateError(this);
		case SAMPLING: return new StateSampling(this)
		{
			@Override
			public SamplerState execute() throws JctProtocolException, JctResourceException
			{
				// The start time anchors every sample timestamp; the first run also sets the time
				// reference, so later runs get offsets relative to it.
				currentSamplingStartTime = now();
				if(!isTimeReferenceSet())
				{
					setTimeReference(currentSamplingStartTime);
				}
				// A fresh reader per run, so mirrored data and the sample counter never carry over
				// from a previous run.
				IncrementalBuffersReader incrementalReader = new IncrementalBuffersReader();
	
				final int fullMask = getMaskForBuffersFull(configurationCommonActive.getChannels().size());
				
				while(true)
				{
					Optional<SamplerState> optionalState = getExternalRequest();
					if(optionalState.isPresent())
					{
						SamplerState requestedState = optionalState.get();
						switch(optionalState.get())
						{
						case CONFIGURING:
						case ERROR:
						case SAMPLING:
						case DISPOSING:
							throw new JctUncheckedException("Invalid state requested state: " + requestedState);
						case IDLE:
						// Requesting ARMED while sampling aborts the run just like IDLE: the
						// firmware is reset and the next state is IDLE.
						case ARMED:
							resetFirmwareSampler();
							return SamplerState.IDLE;
						case DISPOSED:
							return SamplerState.DISPOSING;
						}
					}
					
					// With this flag off, nothing is read until the firmware reports every buffer
					// full, and all samples are then delivered at once.
					if(configurationLocalActive.provideSamplesAsSoonAsPossible)
					{
						// check the FW buffers and send the new data to subscribed listeners
						incrementalReader.process();
					}

					// are we done? 
					long statusWord = getSamplingStatusWord();
					debug("statusWord="+statusWord);
					// The loop ends only when every channel's full bit is set; the process call
					// after the loop then delivers whatever the last polls had not yet mirrored.
					boolean allBuffersFull = (statusWord & fullMask) == fullMask;
					if(allBuffersFull)
					{
						break;
					}
				}

				// send the remaining samples to the listeners
				incrementalReader.process();
				
				return SamplerState.IDLE;
			}
			
		};
		default: throw new JctUncheckedException("Unimplemented state: " + state);
		}
	}
	
	/**
	 * Writes the whole firmware sampling setup from the frozen configurations; it requires
	 * freezeLocalConfiguration to have run and throws before any write when the buffers would not
	 * suffice.
	 */
	private void configureFirmware() throws JctProtocolException, JctResourceException
	{
		List<OdAddress> channels = configurationCommonActive.getChannels();
		
		// Check if we have enough buffers
		int numberOfBuffersPerChannel = configurationLocalActive.numberOfBuffersPerChannel;
		// For example 3 channels with 4 buffers each need 12 buffers, which fits exactly; a fifth
		// buffer per channel would need 15 and throw.
		int neededBuffers = channels.size() * numberOfBuffersPerChannel;
		if(neededBuffers > NUMBER_OF_BUFFERS)
		{
			throw new JctProtocolException(String.format("Not enough buffers for the configuration (need %d, available %d)", neededBuffers, NUMBER_OF_BUFFERS));
		}
		
		// reset firmware sampler
		resetFirmwareSampler();
		
		int nextFreeBuffer = 0;
		int lastUsedBuffer = -1;
		int channelIndex = 0;
		
		// configure the channel configuration elements
		for(OdAddress address: channels)
		{
			// Channel i is configured at index 0x5010 + i, so the channel's position in the list
			// decides which entry it uses.
			final int index = 0x5010 + channelIndex;
			write(index, 1, convertToPdoFormat(address));	// Mapped address
			// The per-channel sample count is the capacity of all its buffers, e.g. 2 buffers give
			// 508 samples.
			write(index, 2, (long) NUMBER_OF_SAMPLES_PER_BUFFER * numberOfBuffersPerChannel);	// number of samples per channel
			write(index, 3, 0);								// reserved
			write(index, 4, 1);								// continuous
			// Buffers are handed out in consecutive blocks: with 2 buffers per channel, channel 0
			// gets 0 and 1 and channel 1 gets 2 and 3, the layout that IncrementalBuffersReader
			// relies on.
			write(index, 5, nextFreeBuffer);				// index of first buffer
			write(index, 6, numberOfBuffersPerChannel);		// number of buffers
			
			channelIndex += 1;
			nextFreeBuffer += numberOfBuffersPerChannel;
			lastUsedBuffer = nextFreeBuffer - 1;
		}

		// Sampling period
		write(0x5020, 1, 32 * configurationCommonActive.getPeriodMs());
		
		// Start trigger configuration
		write(0x5020, 2, getCodeForTriggerType(configurationCommonActive.getStartTrigger().getType()));
		// A null trigger address is written as 0 by convertToPdoFormat.
		write(0x5020, 3, convertToPdoFormat(configurationCommonActive.getStartTrigger().getOdAddress()));
		// The trigger value is converted to the raw format of the entry it watches, when that
		// entry is known.
		writeStartTrigger(0x5020, 4, getTriggerValue(configurationCommonActive.getStartTrigger()));

		// maximum wait time for trigger to happen: infinite!
		write(0x5020, 5, 0);
		
		// Stop configuration
		write(0x5020, 6, getCodeForTriggerType(Trigger.Type.ON_VALUE_BIGGER_OR_EQUAL));
		// Stop condition: sampling stops when the sample count at subindex 0 of the highest buffer
		// in use reaches 254, i.e. when the last buffer of the last channel is full.
		write(0x5020, 7, convertToPdoFormat(new OdAddress(INDEX_OF_FIRST_FIRMWARE_BUFFER + lastUsedBuffer, 0)));
		write(0x5020, 8, NUMBER_OF_SAMPLES_PER_BUFFER);
		write(0x5020, 9, 0);	// continuous counter
		write(0x5020, 10, 0);	// reserved
		
		// Activate channels
		long channelsMask = (1L << channels.size()) - 1;
		// One bit per configured channel, lowest bit first; for 3 channels the mask is 0b111 = 7.
		write(0x5030, 0, channelsMask);
	}
	
	private void write(int index, int subIndex, long value) throws JctProtocolException, JctResourceException
	{
		odDelegate.writeNumber(new OdAddress(index, subIndex), value);
	}
	
	/**
	 * A value given for a known trigger entry is converted to that entry's raw representation and
	 * written with writeRawNumber; with no entry it goes through the plain numeric write.
	 */
	private void writeStartTrigger(int index, int subIndex, long value) throws JctProtocolException, JctResourceException
	{
		OdAddress odAddressOfStartTrigger = configurationCommonActive.getStartTrigger().getOdAddress();
		if(odAddressOfStartTrigger != null)
		{
			long rawValue = DataConverter.longToRawLong(odDelegate.getEntryDataTypeOrThrow(odAddressOfStartTrigger), value);
			odDelegate.writeRawNumber(new OdAddress(index, subIndex), rawValue);
		}
		else
		{
			write(0x5020, 4, value);
		}
	}
	
	/**
	 * Packs an entry reference into one word as index, subindex and bit length; for example index
	 * 0x6064, subindex 0 and a 4-byte type give 0x60640020.
	 */
	private long convertToPdoFormat(OdAddress address) throws JctProtocolException
	{
		if(address == null)
		{
			return 0;
		}
		
		EntryDataType type = odDelegate.getEntryDataTypeOrThrow(address);

		// PDO mapping format: index, subindex and length in bits
		long result = 0;
		result += address.getIndex() << 16;
		result += address.getSubIndex() << 8;
		result += 8 * type.getLength().getLength();
		return result;
	}
	
	/**
	 * Maps trigger types to the firmware's numeric codes; any type not listed throws an unchecked
	 * exception.
	 */
	private int getCodeForTriggerType(Trigger.Type type)
	{
		switch(type)
		{
		case NEVER: return 0;
		case IMMEDIATE: return 1;
		
		case ON_BIT_SET: return 16;
		case ON_BIT_NOT_SET: return 17;
		case ON_BIT_RAISING: return 18;
		case ON_BIT_FALLING: return 19;
		case ON_BIT_CHANGE: return 20;
		
		case ON_VALUE_BIGGER: return 21;
		case ON_VALUE_BIGGER_OR_EQUAL: return 22;
		case ON_VALUE_SMALLER: return 23;
		case ON_VALUE_SMALLER_OR_EQUAL: return 24;
		case ON_VALUE_EQUAL: return 25;
		case ON_VALUE_NOT_EQUAL: return 26;
		case ON_VALUE_CHANGE_ONE_DIRECTION: return 27;
		case ON_VALUE_CHANGE_ANY_DIRECTION: return 28;
		default: throw new JctUncheckedException("Unsupported trigger type: " + type);
		}
	}
	
	/**
	 * A trigger without a value, such as IMMEDIATE, is written with 0.
	 */
	private long getTriggerValue(Trigger startTrigger)
	{
		Long value = startTrigger.getValue();
		if(value == null)
		{
			return 0;
		}
		else
		{
			return (long)value;
		}
	}
	
	/**
	 * Read raw, so the two-bits-per-channel layout is tested directly with the masks below.
	 */
	private long getSamplingStatusWord() throws JctProtocolException, JctResourceException
	{
		return odDelegate.readRawNumber(new OdAddress(0x5031, 0));
	}
	
	private int getMaskForActiveChannels(final int numberOfChannels)
	{
		return getMaskForSubMask(numberOfChannels, (1 << 0));
	}

	private int getMaskForBuffersFull(final int numberOfChannels)
	{
		return getMaskForSubMask(numberOfChannels, (1 << 1));
	}

	/**
	 * Writing an empty channel mask deactivates all channels; configuring, leaving the armed or
	 * sampling states and disposing all do this.
	 */
	private void resetFirmwareSampler() throws JctProtocolException, JctResourceException
	{
		write(0x5030, 0, 0);
	}
	
	/**
	 * Repeats the 2-bit pattern once per channel; for 3 channels the full-bit pattern 0b10 gives
	 * 0b101010 = 42 and the active pattern 0b01 gives 0b010101 = 21.
	 */
	private int getMaskForSubMask(final int numberOfChannels, final int submask)
	{
		int result = 0;
		for(int i = 0; i < numberOfChannels; i++)
		{
			result <<= 2;
			result |= submask;
		}
		return result;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " for " + odDelegate;
	}

	private long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Keeps a local copy of the firmware buffers, reads only what it has not yet copied, and
	 * delivers each sample index exactly once across repeated process calls.
	 */
	private class IncrementalBuffersReader
	{
		/**
		 * The 1-based index of the next sample row to deliver; it advances only after every
		 * channel's value for that row has been sent.
		 */
		private int sampleIndex = 1;
		/**
		 * Uses the firmware layout: slot 0 is the count of mirrored samples and slots 1 to 254 are
		 * the values, one row per firmware buffer.
		 */
		long [][] mirroredBuffers = new long[12][NUMBER_OF_SAMPLES_PER_BUFFER + 1];
		
		static final int READ_SINGLE = 0;
		static final int READ_ARRAY = 1;

		/**
		 * The order matters: availability is read first, the mirror is then brought up to it, and
		 * only mirrored data is delivered.
		 */
		public void process() throws JctProtocolException, JctResourceException
		{
			int[] maxSubindices = getMaxIndicesAvailable();
			
			int maxRelativeIndex = configurationLocalActive.numberOfBuffersPerChannel * configurationCommonActive.getChannels().size();
			for(int relativeIndex = 0; relativeIndex < maxRelativeIndex; relativeIndex++)
			{
				updateMirroredBuffer(relativeIndex, maxSubindices[relativeIndex]);
			}
			
			sendNewSamplesFromMirrorToListener();
		}

		private void sendNewSamplesFromMirrorToListener() throws JctProtocolException
		{
			List<OdAddress> channels = configurationCommonActive.getChannels();

			// The last sample index of a run; with 2 buffers per channel it is 508.
			int lastSampleIndex = configurationLocalActive.getNumberOfBuffersPerChannel() * NUMBER_OF_SAMPLES_PER_BUFFER;
			
			while(sampleIndex <= lastSampleIndex)
			{
				long[] valuesForChannels = new long[channels.size()];

				for(int channel = 0; channel < channels.size(); channel++)
				{
					// Maps the running sample index onto a buffer and a slot; with 2 buffers per
					// channel, sample 300 of channel 1 is buffer 2 + 299 / 254 = 3, slot 1 + 299 %
					// 254 = 46.
					int relativeIndex = channel * configurationLocalActive.numberOfBuffersPerChannel + (sampleIndex - 1) / NUMBER_OF_SAMPLES_PER_BUFFER;
					int subindex = 1 + (sampleIndex - 1) % NUMBER_OF_SAMPLES_PER_BUFFER;
					Long rawValue = getValueFromMirror(relativeIndex, subindex);
					// Stops at the first channel whose value is not mirrored yet, so no row is
					// delivered partly; the next call resumes at the same sampleIndex.
					if(rawValue == null)
					{
						return;
					}
					valuesForChannels[channel] = getValueFromMirror(relativeIndex, subindex);
				}
				
				for(int channel = 0; channel < channels.size(); channel++)
				{
					OdAddress sourceEntry = channels.get(channel);
					EntryDataType sourceType = odDelegate.getEntryDataTypeOrThrow(sourceEntry);
					
					// The raw firmware value is turned into a number using the data type of the
					// sampled entry.
					long value = DataConverter.rawLongToLong(sourceType, valuesForChannels[channel]);
					Sample sample = new Sample(sampleIndex, value, channels.get(channel));
					long samplingTimeOffset = (sampleIndex - 1) * configurationCommonActive.getPeriodMs();
					// The timestamp assumes equal spacing at the configured period: with a 2 ms
					// period, sample 11 lies 20 ms after the run's start time.
					sample.setRelativeTimestamp(currentSamplingStartTime - getTimeReference() + samplingTimeOffset);
					
					notifySampleListener(sample);
				}

				sampleIndex += 1;
			}
		}

		/**
		 * Returns per buffer the number of samples it is expected to hold, reading counts only for
		 * channel 0's buffers and copying each count to the buffer at the same position of every
		 * other channel.
		 */
		private int[] getMaxIndicesAvailable() throws JctProtocolException, JctResourceException
		{
			int[] maxSubindices = new int[NUMBER_OF_BUFFERS];
			for(int relativeIndex = 0; relativeIndex < configurationLocalActive.numberOfBuffersPerChannel; relativeIndex++)
			{
				// get how many samples are currently available
				OdAddress odAddress = new OdAddress(INDEX_OF_FIRST_FIRMWARE_BUFFER + relativeIndex, 0);
				// Once a buffer is fully mirrored its count cannot grow, so the firmware is not
				// asked again.
				if(mirroredBuffers[relativeIndex][0] >= NUMBER_OF_SAMPLES_PER_BUFFER)
				{
					maxSubindices[relativeIndex] = NUMBER_OF_SAMPLES_PER_BUFFER;
				}
				else
				{
					maxSubindices[relativeIndex] = toInt(odDelegate.readRawNumber(odAddress));
				}
				
				// For example with 2 channels and 2 buffers each, counts 254 and 30 for channel 0
				// give 254, 30, 254 and 30 for buffers 0 to 3.
				for(int channel = 1; channel < configurationCommonActive.getChannels().size(); channel++)
				{
					int relativeIndex2 = channel * configurationLocalActive.numberOfBuffersPerChannel + relativeIndex;
					maxSubindices[relativeIndex2] = maxSubindices[relativeIndex];
				}
				
				// no more available samples?
				if(maxSubindices[relativeIndex] < NUMBER_OF_SAMPLES_PER_BUFFER)
				{
					// Buffers fill in order, so after the first one that is not full the rest are
					// left at 0 and are skipped by updateMirroredBuffer.
					break;
				}
			}

			return maxSubindices;
		}
		
		/**
		 * Math.toIntExact throws ArithmeticException if the value does not fit in an int.
		 */
		private int toInt(long value)
		{
			return Math.toIntExact(value);
		}

		private void updateMirroredBuffer(int relativeIndex, int expectedAvailableMaxSubindex) throws JctProtocolException, JctResourceException
		{
			if(relativeIndex >= NUMBER_OF_BUFFERS)
			{
				throw new JctUncheckedException("Invalid relative index: " + relativeIndex);
			}
			
			// Slot 0 holds how many samples of this buffer are already mirrored.
			int currentlyMirrored = toInt(mirroredBuffers[relativeIndex][0]);
			if (currentlyMirrored == NUMBER_OF_SAMPLES_PER_BUFFER)
			{
				debug(String.format("updateMirroredBuffer: Buffer %d is already completely mirrored (%d)", relativeIndex, currentlyMirrored));
				return;
			}
			else if (currentlyMirrored >= expectedAvailableMaxSubindex)
			{
				debug(String.format("updateMirroredBuffer: Buffer %d contains enough samples (%d >= %d)", relativeIndex, currentlyMirrored, expectedAvailableMaxSubindex));
				return;
			}
			
			debug(String.format("updateMirroredBuffer: Updating buffer %d (%d < %d)", relativeIndex, currentlyMirrored, expectedAvailableMaxSubindex));
			
			double expectedDurationOfSingleRead = readSingleDurations.getMean(DURATION_STATISTICS_DEFAULT_VALUE_SINGLE);
			double expectedDurationOfArrayRead = readArrayDurations.getMean(DURATION_STATISTICS_DEFAULT_VALUE_ARRAY);
			// Only slots after the mirrored count are missing, e.g. mirrored 40 and available 60
			// leaves 20.
			int samplesMissing = (expectedAvailableMaxSubindex - currentlyMirrored);
			
			// With the default means, 5 missing samples cost 5 single reads against 10 for an
			// array and are read singly, while 20 missing samples switch to an array read.
			int decision = decideSingleOrArray(expectedDurationOfSingleRead, expectedDurationOfArrayRead, samplesMissing);
			debug(String.format("updateMirroredBuffer: p=%d sr=%f ar=%f sm=%d decision=%d", configurationCommonActive.getPeriodMs(), expectedDurationOfSingleRead, expectedDurationOfArrayRead, samplesMissing, decision));

			// Read missing values from firmware buffer and mirror them
			long timeBefore;
			switch(decision)
			{
			case READ_SINGLE:
				debug("updateMirroredBuffer: reading single");
				// Reads only the missing subindices and records the time of each read for later
				// decisions.
				for(int subindex = currentlyMirrored + 1; subindex <= expectedAvailableMaxSubindex; subindex++)
				{
					final OdAddress odAddressSample = new OdAddress(INDEX_OF_FIRST_FIRMWARE_BUFFER + relativeIndex, subindex);
					timeBefore = now();
					mirroredBuffers[relativeIndex][subindex] = odDelegate.readRawNumber(odAddressSample);
					readSingleDurations.addValue(now() - timeBefore);
				}
				mirroredBuffers[relativeIndex][0] = expectedAvailableMaxSubindex;
				break;

			case READ_ARRAY:
				debug("updateMirroredBuffer: reading array");
				OdAddress odAddress = new OdAddress(INDEX_OF_FIRST_FIRMWARE_BUFFER + relativeIndex, 0);
				timeBefore = now();
				Long[] read = odDelegate.readRawArray(odAddress);
				readArrayDurations.addValue(now() - timeBefore);
				// The array includes subindex 0, so its last subindex is its length minus one.
				int realMaxSubindex = read.length - 1;
				
				// A shorter array than the count already reported means the buffer shrank, which
				// is treated as a protocol error.
				if(realMaxSubindex < expectedAvailableMaxSubindex)
				{
					throw new JctProtocolException(String.format("updateMirroredBuffer: expected %d elements in array, but got %d", expectedAvailableMaxSubindex+1, realMaxSubindex+1));
				}
				// Copies everything the array holds beyond the mirrored count, which may be more
				// than expected, since the firmware can have stored more samples since the count
				// was read.
				for(int subindex = currentlyMirrored + 1; subindex <= realMaxSubindex; subindex++)
				{
					mirroredBuffers[relativeIndex][subindex] = read[subindex];
				}
				mirroredBuffers[relativeIndex][0] = realMaxSubindex;
				break;
			
			default:
				throw new JctUncheckedException("Invalid readType");
			}
		}

		/**
		 * A completely missing buffer is always read as an array; otherwise single reads are used
		 * until their estimated total exceeds the estimated time of one array read.
		 */
		private int decideSingleOrArray(double expectedDurationOfSingleRead, double expectedDurationOfArrayRead, int samplesMissing)
		{
			if(samplesMissing == NUMBER_OF_SAMPLES_PER_BUFFER)
			{
				return READ_ARRAY;
			}
			else if(expectedDurationOfSingleRead * samplesMissing > expectedDurationOfArrayRead)
			{
				return READ_ARRAY;
			}
			else
			{
				return READ_SINGLE;
			}
		}

		/**
		 * Returns null for a slot beyond the mirrored count, which tells the sender to wait for a
		 * later call.
		 */
		private Long getValueFromMirror(int relativeIndex, int subindex)
		{
			if(mirroredBuffers[relativeIndex][0] < subindex)
			{
				return null;
			}
			return mirroredBuffers[relativeIndex][subindex];
		}
	}
}
