package com.mitatro.jct.can;

/**
 * A descriptor for a CAN adapter shall be constructed based on the displayed
 * adapter, e.g. based on the index of a combobox in a GUI.
 */
public abstract class CanAdapterDescriptor {

	/**
	 * Must be non-null, because hashCode and equals dereference it; it alone defines descriptor
	 * identity.
	 */
	private final Object implementationSpecificId;

	/**
	 * Constructor for most descriptors.
	 * 
	 * @param implementationSpecificId
	 *            Internal organisation, e.g. an index or some sort of handle.
	 */
	public CanAdapterDescriptor(Object implementationSpecificId) {
		this.implementationSpecificId = implementationSpecificId;
	}

	/**
	 * @return The name to display for this CAN adapter, e.g. in a GUI.
	 */
	public abstract String getDisplayName();

	public Object getImplementationSpecificId() {
		return implementationSpecificId;
	}

	@Override
	public int hashCode() {
		return implementationSpecificId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (obj == null)
			return false;

		// Exact class match: descriptors of different subclasses never compare equal, even with
		// equal ids.
		if (getClass() != obj.getClass())
			return false;

		CanAdapterDescriptor other = (CanAdapterDescriptor) obj;
		return other.implementationSpecificId.equals(this.implementationSpecificId);
	}

	@Override
	public String toString() {
		// Calls the abstract getDisplayName, so a subclass must be able to answer it as soon as it
		// is constructed.
		return "CanAdapterDescriptor [implementationSpecificId=" + implementationSpecificId + ","
				+ "displayName=" + getDisplayName() + "]";
	}

}
