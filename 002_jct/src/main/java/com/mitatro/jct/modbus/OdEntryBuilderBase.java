/*
 * Fluent setters shared by OdEntry builders: each with-method writes one field of the single
 * OdEntry passed to the constructor and returns the builder typed as the subclass G, so a chain
 * can end in the subclass's own build.
 */
package com.mitatro.jct.modbus;

import java.util.Optional;

/**
 * The builder base class for initializing {@link OdEntry}, which contains information about a certain OD address.
 *
 */
class OdEntryBuilderBase<G extends OdEntryBuilderBase<G>> {
	private OdEntry instance;

	protected OdEntryBuilderBase(OdEntry aInstance) {
		instance = aInstance;
	}

	protected OdEntry getInstance() {
		return this.instance;
	}

	/**
	 * The unchecked cast holds when a subclass names itself as G, as OdEntryBuilder does.
	 */
	@SuppressWarnings("unchecked")
	public G withIndex(int aValue) {
		this.instance.setIndex(aValue);
		return (G) this;
	}

	@SuppressWarnings("unchecked")
	public G withSubIndex(int aValue) {
		this.instance.setSubIndex(aValue);
		return (G) this;
	}

	@SuppressWarnings("unchecked")
	public G withSize(int aValue) {
		this.instance.setSize(aValue);
		return (G) this;
	}

	@SuppressWarnings("unchecked")
	public G withLValue(Optional<Long> aValue) {
		this.instance.setLValue(aValue);
		return (G) this;
	}

	@SuppressWarnings("unchecked")
	public G withSValue(Optional<String> aValue) {
		this.instance.setSValue(aValue);
		return (G) this;
	}
}
