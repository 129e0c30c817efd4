/*
 * Restarts an EtherCAT device through its adapter instead of through object dictionary writes, by
 * overriding both restart methods of the base class. Neither override writes a canary or polls, so
 * neither waits for the device to come back.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.ethercat.EtherCatAdapterInterface;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.OdDelegate;

/**
 *
 * restarts an EtherCAT Firmware
 *
 */
public class FirmwareRestartDelegateEtherCat extends FirmwareRestartDelegate {

	/**
	 * This version does not use the device's OD but the EtherCAT adapter, therefore it overrides the restart methods
	 *
	 * @param odDelegate odDelegate
	 */
	public FirmwareRestartDelegateEtherCat(OdDelegate odDelegate) {

		super(odDelegate);
	}

	@Override
	public void restartFirmware() throws JctResourceException, JctTimeoutException, JctProtocolException {
		// This cast requires the delegate to be an OdDelegateEtherCat. The factory creates this
		// class only for that type, and any other delegate would fail here with a
		// ClassCastException.
		EtherCatAdapterInterface etherCatAdatper = ((OdDelegateEtherCat)this.odDelegate).getEtherCatAdapter();
		int slaveId = ((OdDelegateEtherCat)this.odDelegate).getSlaveId();
		etherCatAdatper.restartDevice(slaveId);
	}

	@Override
	public void restartToBootloader() throws JctProtocolException, JctResourceException  {

		EtherCatAdapterInterface etherCatAdatper = ((OdDelegateEtherCat)this.odDelegate).getEtherCatAdapter();
		int slaveId = ((OdDelegateEtherCat)this.odDelegate).getSlaveId();
		// Returns as soon as the adapter call returns, with none of the base class's shutdown
		// delay sleep.
		etherCatAdatper.putDeviceInBootMode(slaveId);
	}
}
