/*
 * Packs requested PDO objects into four fixed mappings with an eight-byte budget each, assigning
 * each mapping a COB-ID derived from the node ID. build creates all four mappings, then places
 * each requested object first-fit, in request order, into the first mapping with room. Each
 * placement overwrites that mapping's options with the object's own. getConcreteMappings returns
 * copies, so readers do not share the lists that build filled.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.sampling.PdoObjectReference;

import java.util.ArrayList;
import java.util.List;

public class PdoConcreteConfiguration {

	static public class PdoConcreteMapping {

		private final int cobId;

		final List<PdoObjectReference> objectReferences;

		/**
		 * All-zero options stay in effect until build assigns the options of the last object
		 * placed here. An empty mapping keeps them.
		 */
		PdoMappingOptions options = new PdoMappingOptions(0, 0, 0);

		public PdoConcreteMapping(int cobId) {
			this.cobId = cobId;
			this.objectReferences = new ArrayList<>();
		}

		/**
		 * Provides a <b>copy</b> of the passed object. This allows safely accessing and <b>reading</b> only object fields (but not modifiing them). The
		 * internal data structure is not shared.
		 * 
		 * @param toClone The object to clone.
		 */
		public PdoConcreteMapping(PdoConcreteMapping toClone) {
			this.cobId = toClone.cobId;
			// The reference list is copied, but options is shared; PdoMappingOptions has only
			// final fields.
			this.objectReferences = new ArrayList<>(toClone.objectReferences);
			this.options = toClone.options;
		}

		public int getCumulatedSize() {
			// Sum of the references' byte lengths; a reference of UNKNOWN length adds 0.
			return objectReferences.stream().mapToInt(o -> o.getLength().getLength()).sum();
		}

		public int getCobId() {
			return cobId;
		}

		public PdoObjectReference[] getObjectReferences() {
			return objectReferences.stream().toArray(PdoObjectReference[]::new);
		}

		public PdoMappingOptions getOptions() {
			return options;
		}

		@Override
		public String toString() {
			return String.format("PdoConcreteMapping [cobId=0x%X objectReferences=%s options=%s]", cobId, objectReferences.toString(), options.toString());
		}
	}

	static final int MAXIMAL_PDO_COUNT = 4;

	static final int MAXIMAL_PDO_SIZE = 8;

	static final int COBID_OFFSET_MIN = 0x180;

	static final int COBID_OFFSET_STEP = 0x100;

	private final PdoConcreteMapping[] concreteMappings = new PdoConcreteMapping[MAXIMAL_PDO_COUNT];

	private PdoConcreteConfiguration() {
	}

	static public PdoConcreteConfiguration build(int nodeId, PdoRequestedConfiguration requestedConfiguration) throws JctProtocolException {
		List<PdoRequestedObjectWithOptions> requestedObjects = requestedConfiguration.getRequestedObjects();
		PdoConcreteConfiguration result = new PdoConcreteConfiguration();

		// COB-IDs step by 0x100 from 0x180 plus the node ID. For example, node 5 gives 0x185,
		// 0x285, 0x385 and 0x485.
		int cobId = COBID_OFFSET_MIN + nodeId;
		for (int i = 0; i < MAXIMAL_PDO_COUNT; ++i) {
			result.concreteMappings[i] = new PdoConcreteMapping(cobId);
			cobId += COBID_OFFSET_STEP;
		}

		for (PdoRequestedObjectWithOptions object : requestedObjects) {
			PdoConcreteMapping concreteMapping = result.findMappingWithRoomFor(object);
			concreteMapping.objectReferences.add(object.getObjectReference());
			concreteMapping.options = object.getOptions();
		}
		return result;
	}

	/**
	 * First fit: if mapping 0 holds 4 and 2 bytes, a 4-byte object goes to mapping 1, but a later
	 * 2-byte object still fills mapping 0. If no mapping can take the object, this throws
	 * JctProtocolException.
	 */
	public PdoConcreteMapping findMappingWithRoomFor(PdoRequestedObjectWithOptions object) throws JctProtocolException {
		final int additionalRequestedLength = object.getObjectReference().getLength().getLength();
		for (PdoConcreteMapping pcm : concreteMappings) {
			if (pcm.getCumulatedSize() + additionalRequestedLength <= MAXIMAL_PDO_SIZE) {
				return pcm;
			}
		}
		throw new JctProtocolException("No space available to add additional PDOs for: " + object.getObjectReference().getOdAddress());
	}

	public PdoConcreteMapping[] getConcreteMappings() {
		// Every entry is copied through the copy constructor, so changing a returned list leaves
		// this configuration unchanged.
		PdoConcreteMapping[] copy = new PdoConcreteMapping[PdoConcreteConfiguration.MAXIMAL_PDO_COUNT];
		for (int i = 0; i < PdoConcreteConfiguration.MAXIMAL_PDO_COUNT; ++i) {
			copy[i] = new PdoConcreteMapping(concreteMappings[i]);
		}
		return copy;
	}
}
