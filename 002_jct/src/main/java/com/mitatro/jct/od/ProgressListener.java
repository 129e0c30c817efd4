package com.mitatro.jct.od;

/**
 * A listener for reporting the progress of any kind of operation.
 */

@FunctionalInterface
public interface ProgressListener {
	/**
	 * Method called to inform about the current sub operation of a triggering (long lasting) operation.
	 * 
	 * @param currentStep The current step number of the triggering operation.
	 * @param currentValue The current value (progress) of the current step.
	 * @param message The message to be display to the user beside the progress.
	 */
	void accept(long currentStep, long currentValue, String message);
}
