package com.mitatro.jct.id;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ms.InfoBinData;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.rest.OdDelegateRest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A set of utility function to work with Device Identifier.
 *
 */
public class DeviceIdentifierUtils {

	private static final OdAddress FW_SERIAL_NUMBER_ADDRESS = new OdAddress(0x4040, 0);
	private static final OdAddress FW_UNIQUE_ID_ADDRESS = new OdAddress(0x4041, 0);

	protected static final Log log = LogFactory.getLog(DeviceIdentifierUtils.class);

	/**
	 * Transforms an {@link InfoBinData} into a device identifier.
	 * @param infoBinData temporary data from infobin file
	 * @return the identifier
	 */
	public static DeviceIdentifier fromInfoBin(InfoBinData infoBinData) {
		DeviceIdentifier currentIdentifier = new DeviceIdentifier();
		if (!infoBinData.getUniqueDeviceId().equals(DeviceIdentifier.UNDEFINED_STRING)) {
			String uid = infoBinData.getUniqueDeviceId();
			// A UID made only of zeros, such as "0000", is treated as absent, and the unique ID
			// stays empty.
			if (!uid.matches("^0+$")) {
				currentIdentifier.setUniqueId(uid);
			}
		}
		if (!infoBinData.getSerialNumber().equals(DeviceIdentifier.UNDEFINED_STRING)) {
			currentIdentifier.setSerialNumber(infoBinData.getSerialNumber());
		}
		return currentIdentifier;
	}

	/**
	 * Returns the identifier information returned by the Firmware object
	 * dictionary.
	 * @param odDelegate the delegate
	 * @return the identifier
	 * @throws JctResourceException if the device is not accessible
	 */
	public static DeviceIdentifier fromFirmwareOd(OdDelegate odDelegate)
			throws JctResourceException {
		DeviceIdentifier deviceIdentifier = new DeviceIdentifier();

		// A protocol error on either read yields an empty string instead of an exception. A device
		// lacking these entries therefore gives a partly or wholly unusable identifier. Resource
		// errors still propagate.
		String serialNumber = readString(odDelegate, FW_SERIAL_NUMBER_ADDRESS, DeviceIdentifier.UNDEFINED_STRING);
		// Only the serial number is trimmed, not the unique ID.
		serialNumber = serialNumber.trim();
		deviceIdentifier.setSerialNumber(serialNumber);
		
		// The REST delegate's string is stored as read. For any other delegate, each character is
		// hex-encoded, which is the same form fromBootloader produces, so matches() compares like
		// with like.
		if (odDelegate instanceof OdDelegateRest) {
            deviceIdentifier.setUniqueId(readString(odDelegate, FW_UNIQUE_ID_ADDRESS, DeviceIdentifier.UNDEFINED_STRING));
		} else {
		    deviceIdentifier.setUniqueId(toHexadecimal(readString(odDelegate, FW_UNIQUE_ID_ADDRESS, DeviceIdentifier.UNDEFINED_STRING)));
		}

		return deviceIdentifier;
	}

	/**
	 * Constructs an identifier based on the information extracted from the Bootloader layer.
	 * @param bootloaderDelegate the Bootloader delegate to use, cannot be null
	 * @return the identifier
	 * @throws JctProtocolException if a protocol error occurs
	 * @throws JctResourceException if the device is not accessible
	 */
	public static DeviceIdentifier fromBootloader(BootloaderDelegate bootloaderDelegate)
													throws JctResourceException, JctProtocolException
	{
		DeviceIdentifier deviceIdentifier = new DeviceIdentifier();

		// The bootloader UID is hex-encoded per character, as in fromFirmwareOd.
		deviceIdentifier.setUniqueId(toHexadecimal(bootloaderDelegate.getUid()));

		return deviceIdentifier;
	}

	/**
	 * Only JctProtocolException is swallowed, logged at info level, and replaced by the default.
	 */
	private static String readString(OdDelegate odDelegate, OdAddress odAddress, String default_) throws JctResourceException {
		try {
			return odDelegate.readString(odAddress);
		} catch (JctProtocolException e) {
			log.info(e.toString(), e);

			return default_;
		}
	}

	public static String toHexadecimal(String value) {
	    StringBuilder sb = new StringBuilder();
	    for(char c : value.toCharArray()) {
	        sb.append(String.format("%02X", (int)c));
	    }
	    return sb.toString();
	}

	/**
	 * Throws so that even reflective instantiation fails.
	 */
	private DeviceIdentifierUtils() {
		throw new AssertionError("Utility class");
	}
}
