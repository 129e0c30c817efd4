package com.mitatro.jct.zkusb;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object dictionary access over SDO through a ZkUsbSdoHandler bound to one node id. Every access
 * calls the tracer before the transfer.
 */
public class OdDelegateMitatroAdapter extends OdDelegate {

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Passed on every read and write unless setTimeout replaces it.
	 */
	private static final int DEFAULT_TIMEOUT = 2000;

	/**
	 * CAN ID
	 */
	private int nodeId = 0;

	/**
	 * Handles the access via SDO for the CAN transmission.
	 */
	private ZkUsbSdoHandler sdoHandler;

	/**
	 * The used sdo access timeout.
	 */
	private int timeout = DEFAULT_TIMEOUT;

	/**
	 * Instantiates an OD delegate using the given adapter and the given node id (for CAN).
	 *
	 * @param mitatroAdapterProxy 	The shared resource.
	 * @param nodeId 				Node id (for this OD delegate).
	 */
	public OdDelegateMitatroAdapter(final MitatroAdapterProxy mitatroAdapterProxy, final int nodeId) {
		log.debug("Create OdDelegateMitatro adapter with Node Id: " + nodeId);
		this.nodeId = nodeId;
		sdoHandler = new ZkUsbSdoHandler(nodeId, mitatroAdapterProxy);
	}

	/**
	 * Replaces the default SDO hander with the given one.
	 *
	 * @param sdoHandler The new SdoHandler.
	 */
	public void setSdoHander(final ZkUsbSdoHandler sdoHandler) {
		// The new handler does not receive the stored timeout through setSdoTimeout. The timeout
		// is still passed explicitly on each call.
		this.sdoHandler = sdoHandler;
	}

	/**
	 * Set the sdo timeout for this instance.
	 *
	 * @param timeout new timeout
	 */
	public void setTimeout(final int timeout) throws JctProtocolException {
		// The field is assigned before the handler call. If setSdoTimeout throws, getTimeout
		// already reports the new value.
		this.timeout = timeout;
		sdoHandler.setSdoTimeout(timeout);
	}

	public int getTimeout(){
		return timeout;
	}

	@Override
	public long readNumber(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);

		// The value is read before the data type is looked up. An address without a known type
		// still costs a bus transfer before getEntryDataTypeOrThrow throws.
		Long number = sdoHandler.readRawNumber(odAddress, timeout);
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		return DataConverter.rawLongToLong(type, number);
	}

	@Override
	public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);
		// Reads through the SDO handler directly, so the tracer records one read for one float read.
		long rawNumber = sdoHandler.readRawNumber(odAddress, timeout);
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		return DataConverter.rawLongToFloat(type, rawNumber);
	}

	@Override
	public long readRawNumber(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readNumber(odAddress);

		return sdoHandler.readRawNumber(odAddress, timeout);
	}

	@Override
	public void writeRawNumber(final OdAddress odAddress, long rawValue) throws JctProtocolException, JctResourceException {
		tracer.writeNumber(odAddress, rawValue);

		// The type lookup comes before any transfer, so an unknown type throws with nothing sent.
		// Its length decides how many bytes are written.
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		sdoHandler.writeNumberRaw(odAddress, rawValue, type.getLength(), timeout);
	}

	@Override
	public String readString(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readString(odAddress);

		return sdoHandler.readStringFromOd(odAddress, timeout);
	}

	@Override
	public void writeBytesToDomain(final OdAddress odAddress, final byte[] block) throws JctProtocolException, JctResourceException {
		tracer.writeDomain(odAddress, block);
		sdoHandler.writeBytesToDomain(odAddress, block, timeout);
	}

	@Override
	public byte[] readBytesFromDomain(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readDomain(odAddress);
		return sdoHandler.readBytesFromDomain(odAddress, timeout);
	}

	@Override
	public String toString() {
		return "SDO Handler with Node Id: " + getNodeId();
	}

	/**
	 * @return The node id.
	 */
	public int getNodeId() {
		return nodeId;
	}
}
