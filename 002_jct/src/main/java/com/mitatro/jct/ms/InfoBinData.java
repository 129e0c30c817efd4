/*
 * Holds the fields parsed from an info.bin file. Every field starts at an undefined marker, the
 * empty string or -1. Fields change only through package-private setters, so code outside the
 * package can only read them. equals and hashCode cover all eleven fields, and toString prints
 * them with the hardware revision number in hexadecimal.
 */
package com.mitatro.jct.ms;

/**
 * Holder for the data retrieved from the info.bin file parsed by {@link InfoBinFileParser}.
 * 
 *
 */
public class InfoBinData {
    /**
     * The value for all {@code long} values which are not defined. This is equal to <code>(2<sup>64</sup>)-1</code>.
     */
    public static final long UNDEFINED_LONG_VALUE = -1;

    /**
     * The value for all {@link String} values which are not defined.
     */
    public static final String UNDEFINED_STRING_VALUE = "";

	/**
	 * Text fields default to the empty marker, so a field that is never set reads the same as one
	 * parsed as empty.
	 */
	private String infoData = UNDEFINED_STRING_VALUE;
	private String serialNumber = UNDEFINED_STRING_VALUE;
	/**
	 * Numeric fields default to -1, which has the same bits as an all-ones unsigned 64-bit value.
	 */
	private long productCode = UNDEFINED_LONG_VALUE;
	private long weeklySerial = UNDEFINED_LONG_VALUE;
	private long hardwareRevisionNumber = UNDEFINED_LONG_VALUE;
	private long bootloaderVersionNumber = UNDEFINED_LONG_VALUE;
	private String productName = UNDEFINED_STRING_VALUE;
	private String hardwareRevisionString = UNDEFINED_STRING_VALUE;
	private String softwareVersionString = UNDEFINED_STRING_VALUE;
	/**
	 * The parser stores the unique device id as a string of hex digits, not as a number.
	 */
	private String uniqueDeviceId = UNDEFINED_STRING_VALUE;
	private long hardwareGroup = UNDEFINED_LONG_VALUE;

	public String getInfoData() {
		return infoData;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public long getProductCode() {
		return productCode;
	}

	public long getWeeklySerial() {
		return weeklySerial;
	}

	public long getHardwareRevisionNumber() {
		return hardwareRevisionNumber;
	}

	public String getProductName() {
		return productName;
	}

	public String getHardwareRevisionString() {
		return hardwareRevisionString;
	}

	public String getSoftwareVersionString() {
		return softwareVersionString;
	}

	public String getUniqueDeviceId() {
		return uniqueDeviceId;
	}

	public long getHardwareGroup() {
		return hardwareGroup;
	}

	public long getBootloaderVersionNumber() {
		return bootloaderVersionNumber;
	}

	/**
	 * The setters are package-private so only code in this package, such as the parser, fills an
	 * instance.
	 */
	void setInfoData(String infoData) {
		this.infoData = infoData;
	}

	void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	void setProductCode(long productCode) {
		this.productCode = productCode;
	}

	void setWeeklySerial(long weeklySerial) {
		this.weeklySerial = weeklySerial;
	}

	void setBootloaderVersionNumber(long bootloaderVersionNumber) {
		this.bootloaderVersionNumber = bootloaderVersionNumber;
	}

	void setHardwareRevisionNumber(long hardwareRevisionNumber) {
		this.hardwareRevisionNumber = hardwareRevisionNumber;
	}

	void setProductName(String productName) {
		this.productName = productName;
	}

	void setHardwareRevisionString(String hardwareRevisionString) {
		this.hardwareRevisionString = hardwareRevisionString;
	}

	void setSoftwareVersionString(String softwareVersionString) {
		this.softwareVersionString = softwareVersionString;
	}

	void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}

	void setHardwareGroup(long hardwareGroup) {
		this.hardwareGroup = hardwareGroup;
	}

	/**
	 * Each long is folded into an int by XOR of its high and low 32 bits, as Long.hashCode does,
	 * so -1 gives 0xFFFFFFFF00000000 and casts to 0. A null string adds 0, matching how equals
	 * treats null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (bootloaderVersionNumber ^ (bootloaderVersionNumber >>> 32));
		result = prime * result + (int) (hardwareGroup ^ (hardwareGroup >>> 32));
		result = prime * result + (int) (hardwareRevisionNumber ^ (hardwareRevisionNumber >>> 32));
		result = prime * result + ((hardwareRevisionString == null) ? 0 : hardwareRevisionString.hashCode());
		result = prime * result + ((infoData == null) ? 0 : infoData.hashCode());
		result = prime * result + (int) (productCode ^ (productCode >>> 32));
		result = prime * result + ((productName == null) ? 0 : productName.hashCode());
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result + ((softwareVersionString == null) ? 0 : softwareVersionString.hashCode());
		result = prime * result + ((uniqueDeviceId == null) ? 0 : uniqueDeviceId.hashCode());
		result = prime * result + (int) (weeklySerial ^ (weeklySerial >>> 32));
		return result;
	}

	/**
	 * Compares the same eleven fields as hashCode, so equal instances hash equally. Because it
	 * checks getClass rather than using instanceof, a subclass instance never equals a plain
	 * InfoBinData.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail because the class check above has already passed.
		InfoBinData other = (InfoBinData) obj;
		if (bootloaderVersionNumber != other.bootloaderVersionNumber)
			return false;
		if (hardwareGroup != other.hardwareGroup)
			return false;
		if (hardwareRevisionNumber != other.hardwareRevisionNumber)
			return false;
		// String fields are null-checked even though the defaults are not null, because the
		// setters accept null.
		if (hardwareRevisionString == null) {
			if (other.hardwareRevisionString != null)
				return false;
		} else if (!hardwareRevisionString.equals(other.hardwareRevisionString))
			return false;
		if (infoData == null) {
			if (other.infoData != null)
				return false;
		} else if (!infoData.equals(other.infoData))
			return false;
		if (productCode != other.productCode)
			return false;
		if (productName == null) {
			if (other.productName != null)
				return false;
		} else if (!productName.equals(other.productName))
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (softwareVersionString == null) {
			if (other.softwareVersionString != null)
				return false;
		} else if (!softwareVersionString.equals(other.softwareVersionString))
			return false;
		if (uniqueDeviceId == null) {
			if (other.uniqueDeviceId != null)
				return false;
		} else if (!uniqueDeviceId.equals(other.uniqueDeviceId))
			return false;
		if (weeklySerial != other.weeklySerial)
			return false;
		return true;
	}

	/**
	 * The hardware revision number prints in hex, so 258 shows as 0x102 and the undefined -1 shows
	 * as 0xFFFFFFFFFFFFFFFF.
	 */
	@Override
	public String toString() {
		return "InfoBinData [infoData=" + infoData + ", productCode=" + productCode + ", productName=" + productName + ", softwareVersionString="
				+ softwareVersionString + ", serialNumber=" + serialNumber + ", uniqueDeviceId=" + uniqueDeviceId + ", weeklySerial=" + weeklySerial
				+ ", hardwareGroup=" + hardwareGroup + ", hardwareRevisionString=" + hardwareRevisionString + ", hardwareRevisionNumber="
				+ String.format("0x%X", hardwareRevisionNumber) + ", bootloaderVersionNumber=" + bootloaderVersionNumber + "]";
	}
}
