package com.mitatro.jct.ethercat;

/**
 * Descriptor for EtherCAT adapters
 *
 */
public class EtherCatAdapterDescriptor {

	private final String pcapName;

	private final String displayName;

	/**
	 * Creates a new {@link EtherCatAdapterDescriptor}
	 * 
	 * @param pcapName
	 *            The PcapName
	 * @param displayName
	 *            The display name
	 */
	public EtherCatAdapterDescriptor(String pcapName, String displayName) {
		this.pcapName = pcapName;
		this.displayName = displayName;
	}

	/**
	 * @return the displayName of this instance
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return The unique PcapName of this instance
	 */
	public String getImplementationSpecificId() {
		return pcapName;
	}

	@Override
	public int hashCode() {
		// Identity is the pcap name alone. Descriptors with the same pcap name but different
		// display names are equal and hash alike. A null pcap name makes hashCode and equals throw
		// NullPointerException.
		return pcapName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means an instance of a subclass never equals a base descriptor, and
		// the other way round.
		if (getClass() != obj.getClass())
			return false;

		EtherCatAdapterDescriptor other = (EtherCatAdapterDescriptor) obj;
		return other.pcapName.equals(pcapName);
	}

	@Override
	public String toString() {
		return "EtherCatAdapterDescriptor [implementationSpecificId=" + getImplementationSpecificId() + ",displayName=" + getDisplayName() + "]";
	}
}
