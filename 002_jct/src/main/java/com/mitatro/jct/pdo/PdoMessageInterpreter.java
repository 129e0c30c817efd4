/*
 * Decodes received CANopen messages into PdoValue samples using the concrete configuration.
 * interpret finds every mapping whose COB-ID equals the message's and slices the data bytes in
 * mapping order, producing one value per object reference. A message whose COB-ID matches no
 * mapping yields an empty list.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.pdo.PdoConcreteConfiguration.PdoConcreteMapping;
import com.mitatro.jct.sampling.PdoObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PdoMessageInterpreter {
	
	private PdoConcreteConfiguration concreteConfiguration;

	private final Log log = LogFactory.getLog(this.getClass());

	public PdoMessageInterpreter(PdoConcreteConfiguration concreteConfiguration) {
		this.concreteConfiguration = concreteConfiguration;
	}

	public List<PdoValue> interpret(CanOpenMessage message) throws JctProtocolException {
		List<PdoValue> samples = new ArrayList<>();
		// Each call works on fresh copies of the four mappings.
		for (PdoConcreteMapping mapping : this.concreteConfiguration.getConcreteMappings()) {
			if (message.getCobId() == mapping.getCobId()) {
				interpret(message, mapping, samples);
			}
		}
		return samples;
	}

	private void interpret(CanOpenMessage message, PdoConcreteMapping mapping, List<PdoValue> samples) {
		// The data length must equal the summed reference sizes exactly. A mismatch logs a warning
		// and adds no samples, which also keeps getValueFromBytes from reading past the data.
		if (message.getDataLength() != mapping.getCumulatedSize()) {
			log.warn("Inconsistent PDO message length, ignoring message\n" + "  message=" + message + "\n" + "  mapping=" + mapping);
			return;
		}
		byte[] data = message.getData();
		int offset = 0;
		for (PdoObjectReference ref : mapping.getObjectReferences()) {
			int length = ref.getLength().getLength();
			long value = getValueFromBytes(data, offset, length);
			offset += length;
			samples.add(new PdoValue(ref.getOdAddress(), value));
		}
	}

	/**
	 * Reads little-endian and unsigned. For example, bytes 0x34, 0x12 give 0x1234, and a single
	 * byte 0xFF gives 255, because masking with 0xFF prevents sign extension.
	 */
	private long getValueFromBytes(byte[] data, int offset, int length) {
		long result = 0;
		for (int i = 0; i < length; ++i) {
			final int arrayIndex = offset + i;
			result |= ((long)data[arrayIndex] & 0xFF) << (8 * i);
		}
		return result;
	}

}
