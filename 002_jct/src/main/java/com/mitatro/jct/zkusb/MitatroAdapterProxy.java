/*
 * Wraps a shared MitatroAdapter so that several users reach it through one proxy. The constructor
 * hands the adapter, its descriptor and its CAN parameters to the SharedResourceProxy base. open,
 * close, sendAndReceive and isOpen each forward straight to the wrapped concreteObject, so any
 * locking and open-state checks are those of that adapter.
 */
package com.mitatro.jct.zkusb;

import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.MitatroAdapter;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.sharedresource.SharedResourceProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MitatroAdapterProxy extends SharedResourceProxy<MitatroAdapter, CanAdapterDescriptor, CanParameters> {

	private final Log log = LogFactory.getLog(getClass());

	public MitatroAdapterProxy(
	        final MitatroAdapter concreteObject,
			final CanAdapterDescriptor descriptor,
			final CanParameters configuration) {

		super(concreteObject, descriptor, configuration);
	}

	public void open(final CanParameters canParameters) throws JctResourceException {
		concreteObject.open(canParameters);
	}

	public void close() {
		concreteObject.close();
	}

	public InternalMessage sendAndReceive(InternalMessage message, int timeOutMs)  {
		return concreteObject.sendAndReceive(message, timeOutMs);
	}

	public boolean isOpen(){
		return concreteObject.isOpen();
	}
}
