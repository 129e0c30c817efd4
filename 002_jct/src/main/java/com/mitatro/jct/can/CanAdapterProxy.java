package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

/**
 * A CanAdapterProxy represents a proxy of a possibly shared CAN adapter from
 * the view of one connection. This includes disposed state and so on.
 * 
 * @see CanAdapterDescriptor
 */
public class CanAdapterProxy extends SharedResourceProxy<CanAdapter, CanAdapterDescriptor, CanParameters>
		implements CanAdapter {

	/**
	 * Several proxies may wrap the same concrete adapter, and each has its own disposed flag.
	 */
	public CanAdapterProxy(CanAdapter concreteObject, CanAdapterDescriptor descriptor, CanParameters options) {
		super(concreteObject, descriptor, options);
	}

	/**
	 * create a proxy: actually open the resource in another class
	 */
	@Override
	public void open(CanParameters aCanParams) {
		// NOP
	}

	/**
	 * close the proxy: keep the resource open, so other classes can continue
	 * using it
	 */
	@Override
	public void close() {
		// Marks only this proxy disposed; the concrete adapter and any other proxies on it keep
		// working.
		disposedFlag.set();
	}

	@Override
	public void sendMessage(CanOpenMessage aMessage) throws JctResourceException, JctProtocolException {
		// Sending, starting sync and adding receivers fail after close. Stop, remove and query
		// calls still pass through, so teardown keeps working.
		disposedFlag.throwIfSet();
		concreteObject.sendMessage(aMessage);
	}

	@Override
	public void setSyncCycleTime(int aMs) {
		concreteObject.setSyncCycleTime(aMs);
	}

	@Override
	public void startSync() throws JctResourceException {
		disposedFlag.throwIfSet();
		concreteObject.startSync();
	}

	@Override
	public void stopSync() throws JctResourceException {
		concreteObject.stopSync();
	}

	@Override
	public void addCanReceiver(CanReceiver aCanReceiver) {
		disposedFlag.throwIfSet();
		concreteObject.addCanReceiver(aCanReceiver);
	}

	@Override
	public void removeCanReceiver(CanReceiver aCanReceiver) {
		concreteObject.removeCanReceiver(aCanReceiver);
	}

	@Override
	public CanParameters getCanParameters() {
		return concreteObject.getCanParameters();
	}

	@Override
	public boolean isSyncing() {
		return concreteObject.isSyncing();
	}

	@Override
	public boolean isOpen() {
		// Reports the shared adapter's state, not whether this proxy has been closed.
		return concreteObject.isOpen();
	}
}
