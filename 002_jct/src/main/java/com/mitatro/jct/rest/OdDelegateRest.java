package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object dictionary delegate for accessing a device through its HTTP interface.
 *
 */
public class OdDelegateRest extends OdDelegate {

	/**
	 * Pattern to interpolate OD index and subindex into a URL path for value access
	 */
	private static final String OD_INDEX_SUBINDEX = "/%s/%04X/%02X";

	/**
	 * Base URI component for the device's object dictionary
	 */
	public static final String OD = "od";

	/**
	 * Resource name to access array data.
	 * <p>The result will look like:
	 * <code>
	 * {"00":"0000000E","01":"00000059","02":"00000004","03":"00000000","04":"00000003","05":"0000003F","06":"00000042"}
	 * </code>
	 */
	public static final String DATA = "data";

	/**
	 * The default TCP port number to use when issuing HTTP requests
	 */
	public static final int DEFAULT_TCP_PORT = 80;

	/**
	 * Log for writing trace messages
	 */
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * <code>true</code> to use the POST method when writing an OD value,
	 * <code>false</code> to use PUT.
	 */
	private boolean usePostForWrite = true;

	/**
	 * The Inet (IP) address of the remote device.
	 */
	private final Inet4Address inet4address;

	/**
	 * The TCP port number to use when issuing HTTP requests
	 */
	private final int tcpPort;

	/**
	 * The {@link HttpClient} we use internally to perform actual HTTP requests
	 */
	private HttpClient httpClient;


	/**
	 * Cached result of doesFirmwareSupportReadArray: null until the first array read, then fixed
	 * for the lifetime of this delegate.
	 */
	private Boolean supportsReadArray = null;

	/**
	 * Constructor. Instantiates a new delegate with the default TCP port 80 on the node with
	 * the given Inet4Address.
	 *
	 * @param inet4address -- The Inet4Address of the device we want to connect to.
	 */
	public OdDelegateRest(Inet4Address inet4address) {
		this(inet4address, DEFAULT_TCP_PORT);
	}

	/**
	 * Constructor. Instantiates a new delegate with the given TCP port on the node with
	 * the given Inet4Address.
	 *
	 * @param inet4address -- The Inet4Address of the node we want to connect to.
	 * @param tcpPort - The TCP port number to use
	 */
	public OdDelegateRest(final Inet4Address inet4address, final int tcpPort) {
		this.inet4address = inet4address;
		this.tcpPort = tcpPort;
		// The client is bound to this address and port once; neither can change later because both
		// fields are final.
		httpClient = new HttpClient(inet4address, getTcpPort());
	}

	/**
	 * Returns the HTTP client associated with the delegate, so that others
	 * know with which information a certain device is accessed.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The value goes out as a zero-padded hex JSON string sized by the entry's data type, so that
	 * type must be resolvable before anything is sent, whether by POST or by PUT.
	 */
	@Override
	public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException {
		tracer.writeNumber(odAddress, value);
		if (usePostForWrite) {
			performHttpPost(odAddress.getIndex(), odAddress.getSubIndex(), value);
		} else {
			performHttpPut(odAddress.getIndex(), odAddress.getSubIndex(), value);
		}
	}

	@Override
	public long readNumber(final OdAddress odAddress) throws JctProtocolException {
		tracer.readNumber(odAddress);
		// The data type is looked up before the GET, so an entry with no known type fails without
		// any request.
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		long raw = readRawNumber(odAddress);
		return DataConverter.rawLongToLong(type, raw);
	}

	@Override
	public float readFloat(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readFloat(odAddress);
		EntryDataType type = getEntryDataTypeOrThrow(odAddress);
		long raw = readRawNumber(odAddress);
		return DataConverter.rawLongToFloat(type, raw);
	}

	@Override
	public String readString(OdAddress odAddress) throws JctProtocolException {
		tracer.readString(odAddress);
		return performHttpGet(odAddress);
	}

	/**
	 * @return the Inet4Address of the device provided in the constructor.
	 */
	public Inet4Address getInet4Address() {
		return inet4address;
	}

	@Override
	public long readRawNumber(final OdAddress odAddress) throws JctProtocolException {
		tracer.readNumber(odAddress);

		// The device answers in hex with no prefix. Eight digits always parse as non-negative,
		// e.g. "FFFFFFFF" gives 4294967295; readNumber and readFloat apply the signed reading
		// through DataConverter.
		String string = performHttpGet(odAddress);

		try {
			long parsed = Long.parseLong(string, 16);
			return parsed;
		} catch (NumberFormatException e) {
			throw new JctProtocolException(
					String.format("Invalid answer for %s: \"%s\"", odAddress, string), e);
		}
	}

	@Override
	public Long[] readArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		// Uses the base class path unless the firmware is known to answer the data resource.
		if(doesFirmwareSupportReadArray())
			return performHttpArrayGet(odAddress, true);
		else
			return super.readArray(odAddress);
	}

	@Override
	public Long[] readRawArray(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		if(doesFirmwareSupportReadArray())
			return performHttpArrayGet(odAddress, false);
		else
			return super.readRawArray(odAddress);
	}

	/**
	 * Throws an unchecked exception as the operation is not supported for OdDelegateRest.
	 * @see com.mitatro.jct.od.OdDelegate#writeBytesToDomain(com.mitatro.jct.od.OdAddress, byte[])
	 */
	@Override
	public void writeBytesToDomain(final OdAddress odAddress, final byte [] block) {
		throw new JctUncheckedException("This operation is not supported for " + getClass().getName());
	}

	/**
	 * Throws an unchecked exception as the operation is not supported for OdDelegateRest.
	 * @see com.mitatro.jct.od.OdDelegate#readBytesFromDomain(com.mitatro.jct.od.OdAddress)
	 */
	@Override
	public byte[] readBytesFromDomain(final OdAddress odAddress) throws JctProtocolException, JctResourceException {
		throw new JctUncheckedException("This operation is not supported for " + getClass().getName());
	}

	/**
	 * Performs an HTTP GET request, retrieving the OD value for the specified address
	 *
	 * @param odAddress The OD address to read the value from
	 * @return The value of the access
	 * @throws JctProtocolException if the access failed
	 */
	private String performHttpGet(OdAddress odAddress ) throws JctProtocolException {
		// Example: index 0x6040, subindex 0 gives "/od/6040/00".
		String path = String.format(OD_INDEX_SUBINDEX, OD, odAddress.getIndex(), odAddress.getSubIndex()); 
		String body = httpClient.performHttpGet(path).getBody();
		// The result we receive here looks like "1234ABCD";
		// we need the part inside the quotes
		Pattern pattern = Pattern.compile("\"(.*)\"");
		Matcher matcher = pattern.matcher(body);
		// matches() requires the whole body to be one quoted string, so surrounding whitespace or
		// an unquoted number is rejected. The greedy group keeps any inner quotes.
		if (!matcher.matches()) {
			throw new JctProtocolException(
				String.format("Reading %s: unable to parse: \"%s\"",
						odAddress.toString(), body)); 
		}
		return matcher.group(1);
	}

	/**
	 * Performs an HTTP GET request, retrieving the OD array data for the specified address
	 *
	 * @param odAddress The OD address to read the array from
	 * @param interpret If <code>true</code>, the raw values will be interpreted as appropriate
	 * 			to their OD data type, otherwise the raw values are returned.
	 * @return The value of the access
	 * @throws JctProtocolException if the access failed
	 */
	private Long [] performHttpArrayGet(OdAddress odAddress, boolean interpret) throws JctProtocolException {
		tracer.readArray(odAddress);
		// Only the index goes into the path, e.g. 0x1018 gives "/od/1018/data"; one request
		// returns every subindex.
		String path = String.format("/" + OD + "/%04X/" + DATA, odAddress.getIndex()); 
		String body = httpClient.performHttpGet(path).getBody();
		// The result we receive here looks like:
		// {"00":"0000000E","01":"00000059","02":"00000004","03":"00000000","04":"00000003","05":"0000003F","06":"00000042"}
		if (!body.startsWith("{")) {
			throw new JctProtocolException(
					String.format("Unable to parse result for %s: \"%s\"",
							odAddress.toString(), body));
		}
		// maxSubIndex is taken from the first entry, which is the count in subindex 0. Until that
		// entry is read it stays 0, and the limit check is skipped.
		long maxSubIndex = 0;
		int subindex = 0;
		// Only uppercase hex matches, so pairs with lowercase digits are passed over rather than
		// rejected.
		Pattern pattern = Pattern.compile("\"([0-9A-F]*)\":\"([0-9A-F]*)\"");
		Matcher matcher = pattern.matcher(body);
		List<Long> dataList = new ArrayList<Long>();
		// The position counter subindex, not the parsed key, decides which entry is the count.
		// With "00":"00000006", elements 0 to 6 are returned and later pairs are dropped. A count
		// of 0 returns only element 0. Element 0 is always the raw count, even when interpreting.
		while (matcher.find()) {
			// values beyond the highest subindex announced in subindex 0 are ignored
			if (subindex != 0 && subindex > maxSubIndex) {
				break;
			}

			String toParse = matcher.group(1);
			long valueParsed = 0;
			int subIndex;
			try {
				subIndex = Integer.parseInt(toParse, 16);
			} catch (NumberFormatException e) {
				throw new JctProtocolException(
						String.format("Invalid subindex \"%s\" while trying to read address %s", toParse, odAddress.toString()), e);
			}
			toParse = matcher.group(2);
			try {
				valueParsed = Long.parseLong(toParse, 16);
			} catch (NumberFormatException e) {
				throw new JctProtocolException(
						String.format("Invalid value \"%s\" while trying to read address %s", body, odAddress.toString()), e);
			}
			if (subindex == 0) {
				maxSubIndex = valueParsed;
			} else {
				if (interpret) {
					// The type is looked up per element using the key's subindex, so each element
					// costs one lookup.
					EntryDataType type = getEntryDataTypeOrThrow(new OdAddress(odAddress.getIndex(), subIndex));
					valueParsed = DataConverter.rawLongToLong(type, valueParsed);
				}
			}
			subindex++;
			dataList.add(valueParsed);
		}
		// At most count + 1 elements; fewer if the body holds fewer pairs.
		return dataList.toArray(new Long[]{});
	}

	/**
	 * Performs an HTTP PUT request, writing the given value to the given OD entry.
	 *
	 * @param od The OD index to which the value is written
	 * @param subIndex The OD subindex to which the value is written
	 * @param rawValue The value to write
	 * @throws JctProtocolException if the value could not be written successfully
	 */
	private void performHttpPut(int od, int subIndex, long rawValue) throws JctProtocolException {
		String path = String.format(OD_INDEX_SUBINDEX, OD, od, subIndex);
		String valueAsString = getValueAsJsonString(od, subIndex, rawValue);
		httpClient.performHttpPut(path, "application/json", valueAsString);
	}

	/**
	 * Performs an HTTP POST request, writing the given value to the given OD entry.
	 *
	 * @param od The OD index to which the value is written
	 * @param subIndex The OD subindex to which the value is written
	 * @param rawValue The value to write
	 * @throws JctProtocolException if the value could not be written successfully
	 */
	private void performHttpPost(int od, int subIndex, long rawValue) throws JctProtocolException {
		String path = String.format(OD_INDEX_SUBINDEX, OD, od, subIndex);
		String valueAsString = getValueAsJsonString(od, subIndex, rawValue);

		httpClient.performHttpPost(path, valueAsString);
	}

	/**
	 * Reads the value's correct format from the device's OD and formats it into a JSON string ready
	 * to be written to the OD via e.g. HTTP POST.
	 *
	 * @param od The OD index of the entry
	 * @param subIndex The OD subindex of the entry
	 * @param rawValue The value to format
	 * @throws JctProtocolException if the data type could not be determined
	 */
	private String getValueAsJsonString(int od, int subIndex, long rawValue) throws JctProtocolException {
		// A failed type lookup aborts the write before any request is sent.
		return "\"" + setPaddingForValue(rawValue, getEntryDataTypeOrThrow(new OdAddress(od, subIndex)))+ "\"";
	}

	/**
	 * Returns the specified value as hexadecimal string, zero-padded to the
	 * width of the given {@link EntryDataType}.
	 * 
	 * @return the formatted value
	 */
	static String setPaddingForValue(long rawValue, EntryDataType type) {
		String formatString = "";

		// The width is a minimum, not a cut. A negative long prints all 16 digits, e.g. -1 as U8
		// gives "FFFFFFFFFFFFFFFF".
		switch (type) {
		case S8:
		case U8:
			formatString = "%02X";
			break;
		case S16:
		case U16:
			formatString = "%04X";
			break;
		case S32:
		case U32:
		case REAL32:
			formatString = "%08X";
			break;
        default:
		}
		return String.format(formatString, rawValue);
	}

	/**
	 * @return <code>true</code> if write accesses are done using an HTTP POST method, otherwise <code>false</code> and instead PUT is used.
	 */
	public boolean doesUsePostForWrite() {
		return usePostForWrite;
	}

	/**
	 * @param usePostForWrite <code>true</code> to use the POST method when writing an OD value,
	 * <code>false</code> to use PUT.
	 */
	public void usePostForWrite(boolean usePostForWrite) {
		// Takes effect on the next write; no request is made here.
		this.usePostForWrite = usePostForWrite;
	}

	/**
	 * @return The TCP port number used for HTTP requests
	 */
	public int getTcpPort() {
		return tcpPort;
	}


	@Override
	public String toString() {
		return String.format("OdDelegateRest [%s:%d]", inet4address.getHostAddress(), getTcpPort());
	}

	/**
	 * Returns the {@link CommunicationLock} of the underlying HTTP client.
	 * 
	 * @return the instance's {@link CommunicationLock}
	 */
	public CommunicationLock getCommunicationLock() {
		return httpClient.getCommunicationLock();
	}
	
	/**
	 * FIR-1945: checks whether the firmware answers read array requests.
	 * This is decided by which of the objects 0x2013 and 0x2014 exist; the result is cached.
	 */
	private boolean doesFirmwareSupportReadArray(){
		// The two index probes run only once; later calls return the cached answer.
		if(supportsReadArray != null)
			return supportsReadArray;
		
		boolean available2013 =  hasIndex(0x2013);
		boolean available2014 =  hasIndex(0x2014);
		
		log.debug("has2013="+available2013);
		log.debug("has2014="+available2014);
		
		// Only a device that has 0x2014 and lacks 0x2013 uses the data resource; every other
		// combination keeps the base class path.
		if(available2013 || !available2014){
			supportsReadArray = false;
			log.info("Using workaround for FIR-1945");
		}else{
			supportsReadArray = true;
			log.info("Not using workaround for FIR-1945");
		}
		return supportsReadArray;
	}

    private boolean hasIndex(int index) {
        // Subindex 0 is probed. Any JctProtocolException from the type lookup counts as the index
        // being absent.
        try {
            dataTypeProvider.getDataType(new OdAddress(index, 0));
        } catch (JctProtocolException e) {
            return false;
        }
        return true;
    }
}
