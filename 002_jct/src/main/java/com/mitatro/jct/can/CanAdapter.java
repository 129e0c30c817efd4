package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

/**
 * Implementations are shared by several connections through CanAdapterProxy, whose close only
 * marks that proxy disposed and leaves this adapter open.
 */
public interface CanAdapter extends SharedResourceConcrete<CanParameters> {

	/**
	 * Open the Instance. Set the bit rate etc. Can be kind of heavyweight.
	 * 
	 * @param aCanParams
	 *            Parameter that define how the CAN bus is been used.
	 */
	@Override
	public void open(CanParameters aCanParams) throws JctResourceException;

	/**
	 * Close the Instance. The message pumb will be stopped if it is running.
	 * Only do it in an outer layer.
	 */
	@Override
	public void close();

	/**
	 * Send a message via CAN
	 * 
	 * @param aMessage
	 *            Message to send. May not be null.
	 */
	public void sendMessage(CanOpenMessage aMessage) throws JctResourceException, JctProtocolException;

	/**
	 * Set the cycle and enable / disable sending sync messages.
	 */
	public void setSyncCycleTime(int aMs);

	/**
	 * A proxy checks its own disposed flag before it forwards this call.
	 */
	public void startSync() throws JctResourceException;

	/**
	 * Proxies forward stopSync even after they are closed, so sync can still be stopped during
	 * teardown.
	 */
	public void stopSync() throws JctResourceException;
	
	/**
	 * During the sync several canAdapters might start sending a sync message.
	 * To avoid multiple SYNC Messages when a sync is started only from the first canOpenConnection.
	 * @return true if sync is enabled
	 */
	public boolean isSyncing();

	/**
	 * Do not register multiple times with the same canReceiver.
	 */
	public void addCanReceiver(CanReceiver aCanReceiver);

	/**
	 * Also forwarded by proxies after close, so receivers can still unregister during teardown.
	 */
	public void removeCanReceiver(CanReceiver aCanReceiver);

	public CanParameters getCanParameters();
}
