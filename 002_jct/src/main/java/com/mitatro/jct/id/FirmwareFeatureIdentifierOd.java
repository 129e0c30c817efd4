package com.mitatro.jct.id;

import com.mitatro.jct.exceptions.JctInvalidAddressException;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;

/**
 * A firmware feature identifier based on the OD access object.
 */
public class FirmwareFeatureIdentifierOd {
	/**
	 * One entry serves two purposes: its presence signals REGLER4, and its value selects CiA or
	 * compat.
	 */
	private static final OdAddress ADDRESS_5FFE = new OdAddress(0x5FFE, 1);
	private OdDelegate odDelegate;
	
	/**
	 * Instantiates a new firmware feature identifier
	 * @param odDelegate the object dictionary access
	 */
	public FirmwareFeatureIdentifierOd(OdDelegate odDelegate) {
		this.odDelegate = odDelegate;
	}

	/**
	 * Determines if the REGLER feature is set to supported
	 * @param feature the feature to test
	 * @return true if the feature is supported, false otherwise
	 * @throws JctProtocolException if a protocol error occurs
	 * @throws JctResourceException if the device is not accessible
	 */
    public boolean isEnabled(FirmwareFeature feature) throws JctProtocolException, JctResourceException {
        switch (feature) {
            case REGLER3:
                return isSupportedRegler3();
            case REGLER4:
                return isSupportedRegler4();
            case REGLER4_CIA:
                return isSupportedRegler4Cia();
            case REGLER4_COMPAT:
                return isSupportedRegler4Compat();
            default:
                // Reached only for a FirmwareFeature constant that has no case here.
                throw new JctUncheckedException("Don't know how to check feature: " + feature);
        }
    }
	

	/**
	 * REGLER3 is inferred from the absence of REGLER4; no entry of its own is read.
	 */
	private boolean isSupportedRegler3() throws JctProtocolException {
		return !isSupportedRegler4();
	}

	private boolean isSupportedRegler4() throws JctProtocolException {
		try {
			// Only the data type lookup is done, and the device value is not read. Only
			// JctInvalidAddressException means unsupported; other protocol errors propagate.
			odDelegate.getDataTypeProvider().getDataType(ADDRESS_5FFE);
			return true;
		} catch (JctInvalidAddressException e) {
			return false;
		}
	}

	/**
	 * @return true if the regler4 cia operations are present, false otherwise
	 * @throws JctProtocolException if a protocol error occurs
	 * @throws JctResourceException if the device is not accessible
	 */
	private boolean isSupportedRegler4Cia() throws JctProtocolException, JctResourceException {
		// Checking REGLER4 first means the value is read only when the entry exists. A value of 1
		// selects CiA and 0 selects compat; any other value makes both checks false.
		return isEnabled(FirmwareFeature.REGLER4) && odDelegate.readRawNumber(ADDRESS_5FFE) == 1;
	}

    /**
     * @return true if the regler4 compat operations are present, false otherwise
     * @throws JctProtocolException if a protocol error occurs
     * @throws JctResourceException if the device is not accessible
     */
    private boolean isSupportedRegler4Compat() throws JctProtocolException, JctResourceException {
        return isEnabled(FirmwareFeature.REGLER4) && odDelegate.readRawNumber(ADDRESS_5FFE) == 0;
    }
}
