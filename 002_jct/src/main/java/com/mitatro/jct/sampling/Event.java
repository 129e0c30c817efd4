package com.mitatro.jct.sampling;

/**
 * Reported through EventListener.accept as the sampler moves through its states.
 */
public enum Event {
	CONFIGURATION_STARTED,
	ARMED,
	/**
	 * SamplingStarted is the signal, that the drive is now recording samples in its internal buffer
	 */
	SAMPLING_STARTED,
	/**
	 * SamplingStopped says, that the drive has finished recording new samples and that the interpolation has finished.
	 */
	SAMPLING_STOPPED,
	/**
	 * TransferingBuffers says, that the aquired by the drive samples are transferred to the PC
	 */
	TRANSFERING_BUFFERS,
	/**
	 * ReadyForRearm signals, that all of the recorded data has been transferred
	 */
	READY_FOR_REARM,
	ERROR
}
