/*
 * Pairs one object reference with the transmission options requested for it. build places the
 * reference into a mapping and copies these options onto that mapping, replacing any set by
 * objects placed there earlier.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.sampling.PdoObjectReference;

public class PdoRequestedObjectWithOptions {

	private final PdoObjectReference objectReference;
	private final PdoMappingOptions options;

	public PdoRequestedObjectWithOptions(PdoObjectReference objectReference, PdoMappingOptions options) {
		this.objectReference = objectReference;
		this.options = options;
	}

	public PdoObjectReference getObjectReference() {
		return this.objectReference;
	}

	public PdoMappingOptions getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "PdoRequestedObjectWithOptions [objectReference=" + objectReference + ", options=" + options + "]";
	}
}
