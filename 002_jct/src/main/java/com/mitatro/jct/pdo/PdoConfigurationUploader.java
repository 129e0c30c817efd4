/*
 * Writes a concrete configuration to the object dictionary through OdDelegate, one transmit PDO at
 * a time. For each of the four mappings it first disables the PDO and clears its mapping count. If
 * the mapping has objects, it then writes transmission type, inhibit time, event timer, an
 * optional sync start value, the mapping entries and the entry count, and finally re-enables the
 * PDO with its plain COB-ID. Empty mappings stay disabled with a count of zero.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.pdo.PdoConcreteConfiguration.PdoConcreteMapping;
import com.mitatro.jct.sampling.PdoObjectReference;

public class PdoConfigurationUploader {

	public static final int PDO_TX_CONFIGURATION_INDEX_OFFSET = 0x1800;

	public static final int PDO_TX_MAPPING_INDEX_OFFSET = 0x1A00;

	private static final int SUBINDEX_COB_ID = 1;

	private static final int SUBINDEX_TRANSMISSION_TYPE = 2;

	private static final int SUBINDEX_INHIBIT_TIME = 3;

	private static final int SUBINDEX_EVENT_TIMER = 5;

	private static final int SUBINDEX_SYNC_START_VALUE = 6;

	private PdoConcreteConfiguration concreteConfiguration;

	private OdDelegate od;

	public PdoConfigurationUploader(PdoConcreteConfiguration concreteConfiguration, OdDelegate od) {
		this.concreteConfiguration = concreteConfiguration;
		this.od = od;
	}

	public void upload() throws JctProtocolException, JctResourceException {
		for (int pdoIndex = 0; pdoIndex < PdoConcreteConfiguration.MAXIMAL_PDO_COUNT; ++pdoIndex) {
			// getConcreteMappings builds four fresh copies on every iteration; only the copy at
			// pdoIndex is used.
			uploadSingleMappingConfiguration(pdoIndex, this.concreteConfiguration.getConcreteMappings()[pdoIndex]);
		}
	}

	private void uploadSingleMappingConfiguration(int pdoIndex, PdoConcreteMapping concreteMapping) throws JctProtocolException, JctResourceException {
		int configurationIndex = PDO_TX_CONFIGURATION_INDEX_OFFSET + pdoIndex;
		int mappingIndex = PDO_TX_MAPPING_INDEX_OFFSET + pdoIndex;
		int cobId = concreteMapping.getCobId();

		// Setting bit 31 disables the PDO while its parameters change. For example, COB-ID 0x185
		// is written as 0x80000185.
		write(configurationIndex, SUBINDEX_COB_ID, (1L << 31) + cobId);
		// The mapping count is zeroed before the entries are written and is set to the real count
		// only after all of them are written.
		write(mappingIndex, 0, 0);

		PdoObjectReference[] references = concreteMapping.getObjectReferences();
		if (references.length == 0) {
			return;
		}

		write(configurationIndex, SUBINDEX_TRANSMISSION_TYPE, concreteMapping.getOptions().getTransmissionType());
		write(configurationIndex, SUBINDEX_INHIBIT_TIME, concreteMapping.getOptions().getInhibitTime());
		write(configurationIndex, SUBINDEX_EVENT_TIMER, concreteMapping.getOptions().getEventTimer());

		// Sub-index 6 is written only when the dictionary reports that address as supported;
		// otherwise it is skipped silently.
		writeIfSupported(configurationIndex, SUBINDEX_SYNC_START_VALUE, 0);

		// Mapping entries start at sub-index 1, because sub-index 0 holds the entry count.
		for (int i = 0; i < references.length; ++i) {
			int subIndex = i + 1;
			write(mappingIndex, subIndex, generateCombinedValue(references[i]));
		}
		write(mappingIndex, 0, references.length);

		// Bit 31 = 0 means "PDO is valid"
		write(configurationIndex, SUBINDEX_COB_ID, cobId);
	}

	void write(int index, int subIndex, long value) throws JctProtocolException, JctResourceException {
		od.writeNumber(new OdAddress(index, subIndex), value);
	}

	void writeIfSupported(int index, int subIndex, long value) throws JctProtocolException, JctResourceException {
		final OdAddress odAddress = new OdAddress(index, subIndex);
		if (od.isAddressSupported(odAddress)) {
			od.writeNumber(odAddress, value);
		}
	}

	private long generateCombinedValue(PdoObjectReference reference) {
		int index = reference.getOdAddress().getIndex();
		int subIndex = reference.getOdAddress().getSubIndex();
		int length = reference.getLength().getLength();

		// Packs the index into bits 16 and up, the sub-index into bits 8 to 15 and the length in
		// bits into bits 0 to 7. For example, index 0x6000, sub-index 1 and two bytes give
		// 0x60000110.
		Long retVal = Long.valueOf(index) << 16;
		retVal |= subIndex << 8;
		retVal |= length * 8;
		return retVal;
	}
}
