/*
 * Bootloader delegate over CAN: wraps a new OdDelegateCan for the given adapter and node id, uses
 * the standard functions, and raises the SDO timeout to 10000.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.OdDelegateCan;

public class BootloaderDelegateCan extends BootloaderDelegateOd {

	public BootloaderDelegateCan(CanAdapter canAdapter, int nodeId) {
		super(new BootloaderFunctionsStandard(), new OdDelegateCan(canAdapter, nodeId));
		getOdDelegateCan().setSdoTimeout(10000);
	}

	protected OdDelegateCan getOdDelegateCan() {
		return (OdDelegateCan) this.odDelegate;
	}

}
