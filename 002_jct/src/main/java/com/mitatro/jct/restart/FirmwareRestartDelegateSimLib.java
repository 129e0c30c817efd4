package com.mitatro.jct.restart;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.sim.OdDelegateSimLibrary;

public class FirmwareRestartDelegateSimLib extends FirmwareRestartDelegate {

	OdDelegateSimLibrary odDelegateSimLibrary;

	public FirmwareRestartDelegateSimLib(OdDelegateSimLibrary odDelegate) {
		super(odDelegate);
		this.odDelegateSimLibrary = odDelegate;
	}

	@Override
	public void restartFirmware() throws JctResourceException, JctTimeoutException, JctProtocolException {
		// A restart is simulated by unloading and loading the library again through the sim
		// manager, and no reboot command is written.
		odDelegateSimLibrary.getSimManager().unload();
		odDelegateSimLibrary.getSimManager().load();
	}

	@Override
	public void restartToBootloader() throws JctProtocolException, JctResourceException {

		// The simulation library has no bootloader, so this call always throws.
		throw new UnsupportedOperationException("restartToBootloader() doesn't make sense for the firmware simulation library");
	}

}
