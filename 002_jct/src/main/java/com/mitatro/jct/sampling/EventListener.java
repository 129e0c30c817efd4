package com.mitatro.jct.sampling;

/**
 * Notifies about the state changes when sampling
 */
@FunctionalInterface
public interface EventListener {
	/**
	 * Notifies about a new sampler event
	 * @param event the new event of the state machine
	 */
	void accept(Event event);
}
