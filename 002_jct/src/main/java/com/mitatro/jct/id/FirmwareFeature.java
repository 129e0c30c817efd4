package com.mitatro.jct.id;

/**
 * Lists the different features which can be used/communicated with the device's
 * firmware application.
 */
public enum FirmwareFeature {

	/**
	 * The device is supporting a REGLER3. A
	 * {@link FirmwareFeature#REGLER3} does not support any other features
	 */
	REGLER3,

	/**
	 * The device is supporting a REGLER4.
	 */
	REGLER4,

	/**
	 * Supported only in REGLER4 context. In the context of CiA application, the
	 * device accepts writing on fixed addresses
	 */
	REGLER4_CIA,
	/**
	 * Supported only in REGLER4 context. In the context of compat, the object
	 * dictionary is restricted in writing from any other address than the fixed
	 * addresses/entries
	 */
	REGLER4_COMPAT,
}
