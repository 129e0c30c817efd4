package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.utils.Disposable;
import com.mitatro.jct.utils.Flag;

/**
 * The OD-delegate is used to execute commands on the object dictionary. This class is also responsible for converting
 * the raw data coming from the device into values, strings or arrays.
 */
public abstract class OdDelegate implements Disposable {

	/**
	 * Class maintaining mapping of OD-addresses to data types.
	 */
	protected DataTypeProvider dataTypeProvider;

	private static final String DISPOSED_MSG = "This OdDelegate has already been disposed";
	/**
	 * This flag is set as soon as the delegate is disposed of.
	 *
	 * @see #isDisposed()
	 */
	protected Flag disposedFlag = new Flag(DISPOSED_MSG);
	protected OdDelegateTracer tracer = new OdDelegateTracer();

	public OdDelegate() {
		unsetDataTypeProvider("No data type provider has been set yet");
	}

	@Override
	public void dispose() {
		disposedFlag.set();
		unsetDataTypeProvider(DISPOSED_MSG);
	}

	/**
	 * Check if this OD delegate is disposed of.
	 *
	 * @return {@code true} if it is disposed
	 */
	public boolean isDisposed() {
		return disposedFlag.isSet();
	}

	protected void unsetDataTypeProvider(String msg) {
		dataTypeProvider = (OdAddress odAddress) -> {
			throw new JctProtocolException(String.format("Data type for %s is unknown (%s)", odAddress, msg));
		};
	}

	/**
	 * Provide reference to this instance's data type provider.
	 *
	 * Unless being explicitly set (see {@link #setDataTypeProvider(DataTypeProvider)}) the OD delegate instance will
	 * refuse providing data type information for all addresses passed into it.
	 *
	 * @return data type provider
	 */
	public DataTypeProvider getDataTypeProvider() {
		return dataTypeProvider;
	}

	/**
	 * Set an OD delegate's data type provider.
	 *
	 * @param provider provider to set
	 *
	 * @see #getDataTypeProvider()
	 */
	public void setDataTypeProvider(DataTypeProvider provider) {
		dataTypeProvider = provider;
	}

	public abstract long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException;

	/**
	 * Read out an OD-Entry, which has the type float, from the device.
	 *
	 * @param odAddress The address of the OD-entry.
	 * @return The value of the OD-entry.
	 */
	public abstract float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException;

	public abstract long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException;

	/**
	 * Writes the value into the OD-entry. The data type of the OD entry is looked up and the value is converted to its
	 * raw form for that type before being written.
	 *
	 * @param odAddress Address of the OD-entry to write.
	 * @param value value to write.
	 * @throws JctProtocolException occurs in the case of wrong data type for the OD-entry.
	 */
	public void writeNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {
		long rawValue = DataConverter.longToRawLong(getEntryDataTypeOrThrow(odAddress), value);
		writeRawNumber(odAddress, rawValue);
	}

	/**
	 * Write a float value at an OD address into the device.
	 *
	 * @param odAddress Address of the OD-entry to write.
	 * @param value value to write.
	 * @throws JctProtocolException occurs in the case of wrong data type for the OD-entry.
	 */
	public void writeFloat(OdAddress odAddress, float value) throws JctProtocolException, JctResourceException {
		long rawValue = DataConverter.floatToRawLong(getEntryDataTypeOrThrow(odAddress), value);
		writeRawNumber(odAddress, rawValue);
	}

	public abstract void writeRawNumber(OdAddress odAddress, long rawValue)
			throws JctProtocolException, JctResourceException;

	public abstract String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException;

	/**
	 * Internally, the method {@code readNumber} is used for each OD-entry of the array.
	 *
	 * @param odAddress index of the array with subindex being zero
	 * @return The array. Array holds a list of received data where slot with index 0 as length indicator yields the
	 *           total amount of slots minus one.
	 */
	public Long[] readArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		return readArray(odAddress, this::readNumber);
	}

	/**
	 * Read an array as raw values.
	 *
	 * @param odAddress index of the array with subindex being zero
	 * @return The array. Array holds a list of received data where slot with index 0 as length indicator yields the
	 *           total amount of slots minus one.
	 */
	public Long[] readRawArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		return readArray(odAddress, this::readRawNumber);
	}

	@FunctionalInterface
	public interface ThrowingFunction<A, B> {

		B apply(A a) throws JctProtocolException, JctResourceException;
	}

	private Long[] readArray(OdAddress odAddress, ThrowingFunction<OdAddress, Long> readerFunction)
			throws JctProtocolException, JctResourceException {
		tracer.readArray(odAddress);
		int index = odAddress.getIndex();

		long maxSubindex = readRawNumber(new OdAddress(index, 0));

		Long[] arr = new Long[(int) (maxSubindex + 1)];
		arr[0] = maxSubindex;
		for (int subindex = 1; subindex <= maxSubindex; subindex++)
		{
			arr[subindex] = readerFunction.apply(new OdAddress(index, subindex));
		}
		return arr;
	}

	/**
	 * The sub index zero holds the max index. The record is read the same way as an array.
	 *
	 * @param odAddress the record object to read
	 * @return the list of values being found in record
	 */
	public Long[] readRecord(OdAddress odAddress) throws JctProtocolException, JctResourceException
	{
		return readArray(odAddress);
	}

	/**
	 * Writes the given bytes to the domain object at the given OD-Address.
	 *
	 * @param odAddress the address of the domain object
	 * @param data the bytes to write
	 */
	public abstract void writeBytesToDomain(OdAddress odAddress, byte[] data)
			throws JctProtocolException, JctResourceException;

	/**
	 * Reads a byte array from the given OD-Address.
	 *
	 * @return The array of bytes from the given address.
	 */
	public abstract byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException;

	/**
	 * Returns a valid data type description for the given object or throws a {@link JctProtocolException} if no such
	 * information is available.
	 *
	 * @param odAddress object to retrieve data type information from
	 *
	 * @return data type
	 *
	 * @throws JctProtocolException in case no information can be retrieved for the given address
	 */
	public EntryDataType getEntryDataTypeOrThrow(OdAddress odAddress) throws JctProtocolException {
		return getDataTypeProvider().getDataType(odAddress);
	}

	public boolean isAddressSupported(OdAddress odAddress) {
		try {
			getDataTypeProvider().getDataType(odAddress);
			return true;
		} catch (JctProtocolException x) {
			return false;
		}
	}

	@Override
	public abstract String toString();
}
