package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

public interface MitatroAdapter extends SharedResourceConcrete<CanParameters> {
	/**
	 * Opens the device and prepares all underlying resources.
	 * 
	 * @param canParameters
	 *            CAN parameters that should be set
	 */
	@Override
	public void open(CanParameters canParameters) throws JctResourceException;

	@Override
	public void close();

	/**
	 * Sends a request and returns the reply in one call; unlike CanAdapter, there is no receiver
	 * registration or sync control.
	 */
	public InternalMessage sendAndReceive(InternalMessage message, int timeout);

	public CanParameters getCanParameters();
}
