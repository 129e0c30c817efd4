/*
 * Reads and writes a drive's object dictionary over a CAN adapter by passing each access to one
 * SdoHandler bound to the target node id. Every public access is first recorded with the inherited
 * tracer and is refused once the delegate is disposed. Numeric reads then convert the raw value by
 * the entry's data type, while raw, string and domain accesses pass data through unchanged.
 */
package com.mitatro.jct.can;

import com.mitatro.jct.can.canopen.SdoHandler;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.utils.ArrayUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OdDelegate via CANopen messages.
 */
public class OdDelegateCan extends OdDelegate {

	private SdoHandler sdoHandler;
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Constructor
	 * 
	 * @param canAdapter
	 *            The CAN adapter used for the SDO transfers.
	 * @param nodeId
	 *            The driver's (target) node id.
	 */
	public OdDelegateCan(CanAdapter canAdapter, int nodeId) {
		super();
		sdoHandler = new SdoHandler(nodeId, canAdapter);
	}

	@Override
	public void dispose() {
		// Disposes the SDO handler before the inherited state.
		sdoHandler.dispose();
		super.dispose();
	}

	@Override
	public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);
		disposedFlag.throwIfSet();
		Long number = sdoHandler.readFromOd(odAddress);
		// The data type, looked up after the SDO read, decides how DataConverter interprets the
		// raw long returned by the read.
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);

		long value = DataConverter.rawLongToLong(type, number);
		debug("readNumber", odAddress, value);
		return value;
	}

	@Override
	public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readFloat(odAddress);
		disposedFlag.throwIfSet();
		Long number = sdoHandler.readFromOd(odAddress);
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);

		// Same raw read as readNumber, but the bits are converted to a float according to the
		// entry's type.
		float value = DataConverter.rawLongToFloat(type, number);
		debug("readFloat", odAddress, value);
		return value;
	}

	@Override
	public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		// Traced as a normal number read; the raw value is returned without any type lookup or
		// conversion.
		tracer.readNumber(odAddress);
		disposedFlag.throwIfSet();
		long value = sdoHandler.readFromOd(odAddress);
		debug("readRawNumber", odAddress, value);
		return value;
	}

	@Override
	public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {
		tracer.writeNumber(odAddress, value);
		// The write is logged before the disposed check, so a rejected write still appears in the
		// debug log.
		debug("writeRawNumber", odAddress, value);
		disposedFlag.throwIfSet();
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		// The entry's data type supplies the length passed to the SDO write.
		sdoHandler.writeToOd(odAddress, type.getLength(), value);
	}

	@Override
	public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readString(odAddress);
		disposedFlag.throwIfSet();
		int index = odAddress.getIndex();
		String value = sdoHandler.readStringFromOd(odAddress);
		// Only the index, not the sub-index, ends up in the debug line.
		debug("readString", index, value);
		return value;
	}

	@Override
	public void writeBytesToDomain(OdAddress odAddress, byte[] block) throws JctProtocolException, JctResourceException {
		tracer.writeDomain(odAddress, block);
		debug("writeBytesToDomain", odAddress);
		disposedFlag.throwIfSet();
		// The block is passed on as is, with the index and sub-index taken out of the address.
		sdoHandler.writeBytesToOd(odAddress.getIndex(), odAddress.getSubIndex(), block);
	}

	@Override
	public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readDomain(odAddress);
		debug("readBytesFromDomain", odAddress);
		disposedFlag.throwIfSet();
		// ArrayUtil converts the handler's result to a primitive byte array.
		return ArrayUtil.toPrimitiveByteArray(sdoHandler.readBytesFromDomain(odAddress));
	}

	public int getNodeId() {
		return sdoHandler.getNodeId();
	}

	/** Change SDO timeout.
	 * @param timeOutInMs Maximum time span without SDO response before a timeout exception is triggered
	 */
	public void setSdoTimeout(int timeOutInMs) {
		sdoHandler.setTimeout(timeOutInMs);
	}

	/** Get the timeout.
	 * @return SDO timeout in ms
	 */
	public int getSdoTimeOut() {
		return sdoHandler.getTimeOut();
	}

	private void debug(String prefix, OdAddress odAddress) {
		log.debug(String.format("%-12s [node %d] %s", prefix, sdoHandler.getNodeId(), odAddress.toString()));
	}

	private void debug(String prefix, OdAddress odAddress, long value) {
		// Shows both hex and decimal: 255 logs as "0x000000FF // 255", while a negative long
		// prints all 16 hex digits because %X formats the full long.
		log.debug(String.format("%-12s [node %d] %s=0x%08X // %d", prefix, sdoHandler.getNodeId(), odAddress.toString(),
				value, value));
	}

	// hex shows the raw IEEE 754 bits of the float
	private void debug(String prefix, OdAddress odAddress, float value) {
		// For example, 1.0f logs as "0x3F800000 // 1.000000".
		log.debug(String.format("%-12s [node %d] %s=0x%08X // %f", prefix, sdoHandler.getNodeId(), odAddress.toString(),
				Float.floatToRawIntBits(value), value));
	}

	private void debug(String prefix, int index, String value) {
		// Index 0x1008 prints as "1008", four hex digits zero padded.
		log.debug(String.format("%-12s [node %d] %04X=\"%s\"", prefix, sdoHandler.getNodeId(), index, value));
	}

	@Override
	public String toString() {
		return String.format("OdDelegateCan [nodeId=%d]", sdoHandler.getNodeId());
	}

}
