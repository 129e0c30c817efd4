package com.mitatro.jct.modbus;

/**
 * The builder class for initializing {@link OdEntry}, which contains information about a certain OD address.
 *
 */
public class OdEntryBuilder extends OdEntryBuilderBase<OdEntryBuilder>{

	public static OdEntryBuilder odEntry() {
		return new OdEntryBuilder();
	}

	public OdEntryBuilder() {
		super(new OdEntry());
	}

	/**
	 * Returns the same object the builder has been filling, so further with... calls on this
	 * builder still change it.
	 */
	public OdEntry build() {
		return getInstance();
	}

}
