/*
 * Uses the inherited restart behaviour unchanged and only passes the delegate up.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.od.OdDelegate;

public class FirmwareRestartDelegateNaive extends FirmwareRestartDelegate {

	public FirmwareRestartDelegateNaive(OdDelegate odDelegate) {
		super(odDelegate);
	}

}
