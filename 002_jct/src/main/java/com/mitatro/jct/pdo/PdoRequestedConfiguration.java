/*
 * Accumulates requested objects, each paired with its options, in call order;
 * PdoConcreteConfiguration.build places them in that order. getRequestedObjects returns a new
 * list, so changes to it do not affect the stored requests.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.sampling.PdoObjectReference;

import java.util.ArrayList;
import java.util.List;

public class PdoRequestedConfiguration {

	List<PdoRequestedObjectWithOptions>requestedObjects = new ArrayList<PdoRequestedObjectWithOptions>();

	public void addObject(PdoObjectReference object, PdoMappingOptions options) {
		requestedObjects.add(new PdoRequestedObjectWithOptions(object, options));
	}

	public List<PdoRequestedObjectWithOptions> getRequestedObjects() {
		return new ArrayList<>(requestedObjects);
	}

	@Override
	public String toString() {
		return "PdoRequestedConfiguration[requestedObjects=" + requestedObjects + "]";
	}
}
