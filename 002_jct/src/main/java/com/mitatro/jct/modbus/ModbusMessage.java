/*
 * Represents one Modbus frame for TCP, RTU serial or RTU over VCP. The byte-array constructors
 * decode received bytes into fields, and toByteArray encodes the current fields back into bytes.
 * Decoding runs in a fixed order: check or strip the transport header (the MBAP fields for TCP;
 * the USB header and the CRC for RTU), then read the function code and the error and option flags
 * that set the layout, then read the body. Body positions are shifted by the transport offset and
 * by any optional counter, network-id or encoded-data bytes. Encoding builds the same layout in a
 * list, uses defaults for empty Optionals, then patches the length fields and appends the CRC.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.ArrayUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A mutable holder: fields come from decoding or from setters, and toByteArray and toString read
 * them all at call time, so a decoded message can be edited and re-encoded.
 */
public class ModbusMessage implements InternalMessage {
    /**
     * The trailing space in the format separates consecutive hex bytes in toString and
     * dataToString.
     */
    private static final String HEX_WITH_TWO_LEADING_ZEROS = "%02X ";

    /**
     * Bit masks for the protocolOptions byte. readModbusHeaderData tests only the counter (0x20),
     * network-id (0x04) and encoded-data (0x02) bits, while setAccessType writes the whole byte as
     * 0x00 or 0x01.
     */
    public static final byte PROTOCOL_CONTROL_EXTENDED_FLAG = (byte) 0x80;
    public static final byte PROTOCOL_CONTROL_2_BYTE_EXTENDED_LENGTH = (byte) 0x40;
    public static final byte PROTOCOL_CONTROL_COUNTER_BYTE_OPTION = (byte) 0x20;
    public static final byte PROTOCOL_CONTROL_NETWORK_ID_OPTION = (byte) 0x04;
    public static final byte PROTOCOL_CONTROL_ENCODED_DATA_OPTION = (byte) 0x02;
    public static final byte PROTOCOL_CONTROL_ACCESS_FLAG = (byte) 0x01;

    /**
     * The USB frame starts with 'N', 'T' and two length bytes; the length counts every byte after
     * these four, CRC included.
     */
    private static final int VCP_HEADER_LENGTH = 4;
    private static final int UNIT_IDENTIFIER_SIZE = 1;
    /**
     * The MBAP header ends with the unit identifier at index 6, which takes the place of the RTU
     * address byte, so TCP field positions are the RTU positions plus 7 - 1 = 6.
     */
    private static final int TCP_MBAP_HEADER_SIZE = 7;
    /**
     * Positions of the fields in an RTU frame (address at 0) when no optional bytes are present;
     * decoding adds the optional-byte count and, for TCP, 6. Position 4 is a reserved byte that
     * toByteArray writes as 0x00.
     */
    private static final int DATA_DATA_POSITION_START = 13;
    private static final int DATA_NUMBER_POSITION_START = 11;
    private static final int DATA_STARTADDRESS_POSITION_START = 9;
    private static final int DATA_SUBINDEX_POSITION = 8;
    private static final int DATA_INDEX_POSITION_START = 6;
    private static final int DATA_NODEID_POSITION = 5;
    private static final int DATA_PROTOCOLOPTIONS_POSITION = 3;
    private static final int DATA_MEITYPE_POSITION = 2;
    private static final int DATA_FUNCTIONCODE_POSITION = 1;
    private static final int DATA_ADDRESS_POSITION = 0;
    private static final int ASCII_CHAR_T = 0x54; // ASCII for 'T' hex
    private static final int ASCII_CHAR_N = 0x4E; // ASCII for 'N' hex
    private static final int DEFAULT_MODBUS_ADDRESS = 5;
    /**
     * Compared in isExtendedMessageError against four bytes read from the data.
     */
    private static final long EXTENDED_MESSAGE_ERROR = 503382015L;

    /**
     * Empty means unset; toByteArray and toString then use FUNCTION_CODE_EIT.
     */
    private Optional<Byte> functionCode = Optional.empty();
    private Optional<Byte> meiType = Optional.empty();
    /**
     * Stays null until decoded or set. getAccessType unboxes it, and the non-error EIT path of
     * toByteArray rejects a null value with "fields may be null".
     */
    private Byte protocolOptions;
    private Optional<Byte> nodeId = Optional.empty();
    /**
     * index is kept within 0..0xFFFF and subIndex within 0..255 when set through their setters.
     */
    private int index;
    private int subIndex;
    private Optional<Integer> startingAddress = Optional.empty();
    /**
     * The count field carried by the frame. For an extended error it counts the MEI byte too, so
     * dataLength is one less.
     */
    private int numberOfDataAvailable;
    /**
     * The number of entries of data used by the loops in toByteArray and toString; setData and
     * decoding set it together with data.
     */
    private int dataLength;
    private Byte[] data;

    /**
     * Taken from the high bit of the function-code byte.
     */
    private boolean isErrorMessage;
    private boolean isExtendedErrorMessage;
    /**
     * Filled only when an error frame is decoded; toByteArray writes it only for error messages
     * whose function code is EIT.
     */
    private Optional<Byte> exceptionCode = Optional.empty();

    private ModbusUtil.Direction direction;

    /**
     * Each present optional byte adds one byte between the reserved byte and the nodeId, shifting
     * every later field by one. Decoding sets them only when their protocolOptions flag is set.
     */
    private Optional<Byte> counterByte = Optional.empty();
    private Optional<Byte> networkId = Optional.empty();
    private Optional<Byte> encodedData = Optional.empty();

    private TransportType transportType;

    /**
     * Used for RTU frames only. It is null until setAddress runs or an RTU frame is decoded.
     */
    private Byte address;
    private int transactionIdentifier;
    private int protocolIdentifier;
    private int tcpIpLength;
    /**
     * Holds the MBAP unit identifier from byte 6, which decoding requires to be 0.
     */
    private byte uintIdentifier;

    public ModbusMessage() {
        // default constructor
    }


    /**
     * Converts the boxed array and delegates, so both input forms share one decoding path.
     */
    public ModbusMessage(final Byte[] data, final ModbusUtil.Direction direction, final TransportType transportType)
            throws JctProtocolException {
        this(ArrayUtil.toPrimitiveByteArray(data), direction, transportType);
    }


    /**
     * Decodes a received frame and throws JctProtocolException when a header field, a length or
     * the CRC does not match.
     */
    public ModbusMessage(final byte[] data, final ModbusUtil.Direction direction, final TransportType transportType)
            throws JctProtocolException {
        this();
        this.direction = direction;
        this.transportType = transportType;
        this.exceptionCode = Optional.empty();

        // Every transport type other than TCP_IP goes through RTU decoding, including the CRC
        // check.
        if (transportType == TransportType.TCP_IP) {
            decodeTcpMessage(data);
        } else {
            decodeRtuMessage(data, transportType);
        }
    }


    /**
     * Besides building the text, this has a side effect: with no transport type and no address, it
     * stores DEFAULT_MODBUS_ADDRESS into the address field.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Message[");

        if (transportType == null) {
            // The default is written to the field, not only printed, so after this call getAddress
            // returns 5.
            if (address == null) {
                address = DEFAULT_MODBUS_ADDRESS; // set arbitrary address so no null pointer exception occurs below
            }
            sb.append(String.format("type unknown, setting address to \"%d\"", address));
        } else if (transportType == TransportType.RTU_SERIAL || transportType == TransportType.RTU_VCP) {
            sb.append("RTU, address: " + address);
        } else if (transportType == TransportType.TCP_IP) {
            sb.append("TCP, transaction identifier: " + transactionIdentifier);
            sb.append(", protocol identifier: " + protocolIdentifier);
            sb.append(", length in MBAP: " + tcpIpLength);
        }

        // An empty function code prints as the EIT code, the same default that toByteArray uses.
        sb.append(", functionCode: " + functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT));
        sb.append(", Error: " + (isErrorMessage ? "yes" : "no"));
        sb.append(", Extended Error: " + (isExtendedErrorMessage ? "yes" : "no"));
        sb.append(", meiType: " + meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));
        sb.append(", protocolOptions: " + protocolOptions);

        sb.append(", counter byte: " + (counterByte.isPresent() ? counterByte.get() : "n.a."));
        sb.append(", network id: " + (networkId.isPresent() ? networkId.get() : "n.a."));
        sb.append(", encoded data: " + (encodedData.isPresent() ? encodedData.get() : "n.a."));

        // Only EIT messages list the structured fields; other codes show just the encoded frame.
        if (functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT).equals(ModbusUtil.FUNCTION_CODE_EIT)) {
            sb.append(", nodeId: " + nodeId.orElse((byte) 0));
            sb.append(String.format(", index: 0x%04X", index));
            sb.append(", subIndex: " + subIndex);
            sb.append(", startingAddress: " + startingAddress.orElse(0));
            sb.append(", numberOfDataAvailable: " + numberOfDataAvailable);
            sb.append(", dataLength: " + dataLength);
            sb.append(", data(hex)=[");
            // The loop is bounded by dataLength rather than data.length, so the two must agree.
            for (int i = 0; i < dataLength; i++) {
                sb.append(String.format(HEX_WITH_TWO_LEADING_ZEROS, data[i]));
            }
            sb.append("], full data frame (hex):[ ");
        } else {
            sb.append(", full data frame (hex):[ ");
        }

        // The whole encoding runs here. If it throws, the marker text takes the place of the frame
        // hex, and the parts already appended stay.
        try {
            for (final byte b : toByteArray()) {
                sb.append(String.format(HEX_WITH_TWO_LEADING_ZEROS, b));
            }
        } catch (final JctProtocolException e) {
            sb.append("\n\nERROR PRINTING DATA\n\n");
        }
        sb.append("]]");

        return sb.toString();
    }


    /**
     * Appends, in order: the transport header, the RTU address, the function code, a body chosen
     * by the code, the data, and then either the CRC (RTU) or the MBAP length patch (TCP).
     * Example: a TCP EIT request with no optional bytes and 4 data bytes has 7 + 12 + 4 = 23
     * bytes.
     */
    @Override
    public byte[] toByteArray() throws JctProtocolException {
        // prepare the message data by aggregating the available fields and adding headers/crc where needed
        final ArrayList<Byte> retVal = new ArrayList<>();
        if (transportType == TransportType.TCP_IP) {
            addMbapHeader(retVal);
        } else {
            // RTU over VCP case
            if (transportType == TransportType.RTU_VCP) {
                addUsbHeader(retVal);
            }
            // A null address is added as a null element here.
            retVal.add(address);
        }

        Byte fc = functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT);
        // The error bit is set again for encoding. Decoded extended errors had it cleared, while
        // other decoded errors still carry it, and the OR leaves them unchanged.
        if (isErrorMessage) {
            fc = (byte) (fc | (byte) 0x80);
        }
        retVal.add(fc);
        // READ_FULL_ARRAY layout: meiType, a zero byte, the two index bytes, then the data.
        if (functionCode.isPresent() && functionCode.get().equals(ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY)) {
            retVal.add(meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));
            retVal.add((byte) 0x00);
            retVal.add(ModbusUtil.getHighByte(index));
            retVal.add(ModbusUtil.getLowByte(index));

            for (int i = 0; i < dataLength; i++) {
                retVal.add(data[i]);
            }
        }

        // An empty function code counts as EIT here as well.
        if (functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT).equals(ModbusUtil.FUNCTION_CODE_EIT)) {
            if (isErrorMessage) {
                // An error message with no exception code gets no body bytes and no data.
                if (exceptionCode.isPresent()) {
                    retVal.add(exceptionCode.get());
                    retVal.add((byte) 0x00);
                    // Only the low byte of the count is written, after a fixed 0x00 high byte, so
                    // counts above 255 are cut; setNumberOfDataAvailable keeps values within
                    // 0..253.
                    retVal.add((byte) numberOfDataAvailable);
                    retVal.add(meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));
                }
            } else {
                retVal.add(meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));
                retVal.add(protocolOptions);
                retVal.add((byte) 0x00);
                if (counterByte.isPresent()) {
                    retVal.add(counterByte.get());
                }
                if (networkId.isPresent()) {
                    retVal.add(networkId.get());
                }
                if (encodedData.isPresent()) {
                    retVal.add(encodedData.get());
                }
                // Defaults used when fields are unset: nodeId 1, and startingAddress 0 below.
                retVal.add(nodeId.orElse((byte) 1));
                retVal.add(ModbusUtil.getHighByte(index));
                retVal.add(ModbusUtil.getLowByte(index));
                retVal.add((byte) subIndex);

                retVal.add(ModbusUtil.getHighByte(startingAddress.orElse(0)));
                retVal.add(ModbusUtil.getLowByte(startingAddress.orElse(0)));
                retVal.add((byte) 0x00); // high byte of the number of data bytes

                retVal.add((byte) numberOfDataAvailable);
            }

            // Data is appended for both error and normal EIT messages.
            for (int i = 0; i < dataLength; i++) {
                retVal.add(data[i]);
            }

            // now check that all array entries actually have data
            for (final Byte field : retVal) {
                if (field == null) {
                    throw new JctProtocolException("One or more fields may be null.");
                }
            }
        }

        // The CRC is computed after the whole frame is built and then appended, two bytes in the
        // order the calculation returns them.
        if (transportType == TransportType.RTU_SERIAL || transportType == TransportType.RTU_VCP) {
            // for USB over VCP the CRC is calculated without the USB header
            final int length = transportType == TransportType.RTU_VCP ? VCP_HEADER_LENGTH : 0;
            // The start index of 4 skips the four USB header bytes.
            final byte[] crc = ModbusUtil.calculateCRC(retVal.toArray(new Byte[0]), length, retVal.size());
            retVal.add(crc[0]);
            retVal.add(crc[1]);

            // The USB length is written after the CRC, so it counts the CRC. Example: an EIT frame
            // with 2 data bytes is 1 + 12 + 2 + 2 = 17 bytes, so the header says 17 and the whole
            // frame is 21 bytes.
            if (transportType == TransportType.RTU_VCP) {
                setUsbHeaderLength(retVal);
            }
        } else {
            // TCP_IP
            final int length = retVal.size() - TCP_MBAP_HEADER_SIZE + UNIT_IDENTIFIER_SIZE;
            retVal.set(4, ModbusUtil.getHighByte(length));
            retVal.set(5, ModbusUtil.getLowByte(length));
        }

        return ArrayUtil.toPrimitiveByteArray(retVal.toArray(new Byte[0]));
    }


    /**
     * Accepts 1..247 and stores the value as a signed byte, so 200 is held and printed as -56.
     */
    public void setAddress(final int address) throws JctProtocolException {
        if (address > 0 && address <= 247) {
            this.address = (byte) address;
        } else {
            throw new JctProtocolException(
                    "The given address " + address + " is outside the range from 1 to 247 (incl.).");
        }
    }


    /**
     * Replaces the whole protocolOptions byte, so any option flags set before are cleared.
     */
    public void setAccessType(final ModbusUtil.AccessType type) {
        this.protocolOptions = (byte) (type == ModbusUtil.AccessType.READ ? 0x00 : 0x01);
    }


    /**
     * Any nonzero byte counts as WRITE, including one that has only option flags set. A null
     * protocolOptions throws on unboxing.
     */
    public ModbusUtil.AccessType getAccessType() {
        if (protocolOptions.byteValue() == 0x00) {
            return ModbusUtil.AccessType.READ;
        }
        return ModbusUtil.AccessType.WRITE;
    }


    /**
     * Accepts 0..0xFFFF, the range toByteArray can write as two bytes.
     */
    public void setIndex(final int index) throws JctProtocolException {
        if (index <= 0xFFFF && index >= 0) {
            this.index = index;
        } else {
            throw new JctProtocolException(String
                    .format("The index has to be between 0x0000 and 0xFFFF (incl.), was 0x%04X.", index));
        }
    }


    /**
     * Accepts 0..255, because toByteArray writes subIndex as a single byte.
     */
    public void setSubIndex(final int subIndex) throws JctProtocolException {
        if (subIndex <= 0x00FF && subIndex >= 0) {
            this.subIndex = subIndex;
        } else {
            throw new JctProtocolException(
                    String.format("The subIndex has to be between 0 and 255 (incl.), was %d.", subIndex));
        }
    }


    /**
     * Copies the array, so later changes to the caller's array do not reach the message;
     * dataLength follows the new length.
     */
    public void setData(final Byte[] data) {
        this.dataLength = data.length;
        this.data = new Byte[this.dataLength];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }


    /**
     * Boxes the bytes and delegates to the boxed overload.
     */
    public void setData(final byte[] data) {
        setData(ArrayUtil.toObjectByteArray(data));
    }


    /**
     * Accepts 1..127, which fits a signed byte without turning negative.
     */
    public void setNodeId(final int nodeId) throws JctProtocolException {
        if (nodeId > 0 && nodeId <= 127) {
            this.nodeId = Optional.of((byte) nodeId);
        } else {
            throw new JctProtocolException(
                    String.format("The nodeId has to be between 1 and 127 (incl.), was %d.", nodeId));
        }
    }


    /**
     * The Byte is widened to int with its sign, so values whose unsigned form is 128..255 arrive
     * negative and are rejected.
     */
    public void setNodeId(final Byte nodeId) throws JctProtocolException {
        setNodeId(nodeId.byteValue());
    }


    /**
     * Accepts 0..0xFFFF, the range toByteArray writes as two bytes.
     */
    public void setStartingAddress(final int startingAddress) throws JctProtocolException {
        if (startingAddress <= 0xFFFF && startingAddress >= 0) {
            this.startingAddress = Optional.of(startingAddress);
        } else {
            throw new JctProtocolException(String.format(
                    "The startAddress has to be between 0x0000 and 0xFFFF (incl.), was %d.", startingAddress));
        }
    }


    /**
     * Optional.of throws NullPointerException for a null argument, so null cannot be used to clear
     * the code.
     */
    public void setFunctionCode(final Byte functionCode) {
        this.functionCode = Optional.of(functionCode);
    }


    public void setMeiType(final Byte meiType) {
        this.meiType = Optional.of(meiType);
    }


    /**
     * Accepts 0..253 and throws for anything outside that range.
     */
    public void setNumberOfDataAvailable(final int numberOfDataAvailable) throws JctProtocolException {
        if (numberOfDataAvailable >= 0 && numberOfDataAvailable <= 253) {
            this.numberOfDataAvailable = numberOfDataAvailable;
        } else {
            throw new JctProtocolException("The given length " + numberOfDataAvailable + " exceeds the maximum of "
                    + 253
                    + ".");
        }
    }


    public Byte getAddress() {
        return this.address;
    }


    public Optional<Byte> getFunctionCode() {
        return this.functionCode;
    }


    public Optional<Byte> getMeiType() {
        return this.meiType;
    }


    public Byte getProtocolOptions() {
        return this.protocolOptions;
    }


    public Optional<Byte> getNodeId() {
        return this.nodeId;
    }


    public int getIndex() {
        return this.index;
    }


    public int getSubIndex() {
        return this.subIndex;
    }


    public Optional<Integer> getStartingAddress() {
        return this.startingAddress;
    }


    public int getNumberOfDataAvailable() {
        return this.numberOfDataAvailable;
    }


    /**
     * Returns the live array, so changes made through it show up in toByteArray and toString. It
     * may be null before setData or decoding.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "We actually want the client of our class to work on our internal bytes")
    public Byte[] getData() {
        return this.data;
    }


    public int getDataLength() {
        return this.dataLength;
    }


    public boolean isError() {
        return isErrorMessage;
    }


    public boolean isExtendedError() {
        return isExtendedErrorMessage;
    }


    /**
     * True for every message with data that does not match the extended message error, including
     * data shorter than 8 bytes. An error without data (an ordinary exception) is not unknown.
     */
    public boolean isUnknownError() {
        return data != null && !isExtendedMessageError();
    }


    /**
     * Needs at least 8 data bytes (an ordinary exception has none). The four bytes ending 4 before the end are read as an int and
     * compared to EXTENDED_MESSAGE_ERROR.
     */
    public boolean isExtendedMessageError() {
        if (data == null || data.length < 8) {
            return false;
        }

        // Takes the four bytes ending four before the end; for 12 data bytes those are indices
        // 4..7.
        final int exceptionCodeTmp = ArrayUtil.getAsInt(
                ArrayUtils.toPrimitive(Arrays.copyOfRange(data, data.length - 8, data.length - 4)), 0, 4);
        return exceptionCodeTmp == EXTENDED_MESSAGE_ERROR;
    }


    /**
     * Returns -1 when the data is not an extended message error. Otherwise it reads the last four
     * bytes low byte first; for 12 data bytes those are indices 8..11.
     */
    public long getExtendedMessageLength() throws JctProtocolException {
        if (!isExtendedMessageError()) {
            return -1;
        }
        return ArrayUtil.byteArrayToLongLowByteFirst(Arrays.copyOfRange(data, data.length - 4, data.length));
    }


    public ModbusUtil.Direction getDirection() {
        return direction;
    }


    /**
     * Empty unless an error frame was decoded.
     */
    public Optional<Byte> getExceptionCode() {
        return exceptionCode;
    }


    /**
     * @return the counterByte
     */
    public Optional<Byte> getCounterByte() {
        return counterByte;
    }


    /**
     * @param counterByte the counterByte to set
     */
    public void setCounterByte(final Optional<Byte> counterByte) {
        // Passing Optional.empty() drops the byte from encoded output. The matching
        // protocolOptions flag is not changed.
        this.counterByte = counterByte;
    }


    /**
     * @return the networkId
     */
    public Optional<Byte> getNetworkId() {
        return networkId;
    }


    /**
     * @param networkId the networkId to set
     */
    public void setNetworkId(final Optional<Byte> networkId) {
        // Same as the counter byte: an empty value omits the byte, and protocolOptions is left as
        // it is.
        this.networkId = networkId;
    }


    /**
     * @return the encodedData
     */
    public Optional<Byte> getEncodedData() {
        return encodedData;
    }


    /**
     * @param encodedData the encodedData to set
     */
    public void setEncodedData(final Optional<Byte> encodedData) {
        // Same rule as the other optional bytes; a present value shifts nodeId and every later
        // field by one.
        this.encodedData = encodedData;
    }


    /**
     * @param protocolOptions the protocolOptions to set
     */
    public void setProtocolOptions(final byte protocolOptions) {
        // Sets the raw byte, option flags included; setAccessType overwrites it as a whole.
        this.protocolOptions = protocolOptions;
    }


    /**
     * Maps each byte to the char with its unsigned value 0..255. It requires data to be set.
     */
    public String getDataAsString() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Byte value : getData()) {
            stringBuilder.append((char) (value & 0xFF));
        }
        return stringBuilder.toString();
    }


    /**
     * @return the transportType
     */
    public TransportType getTransportType() {
        return transportType;
    }


    /**
     * @param transportType the transportType to set
     */
    public void setTransportType(final TransportType transportType) {
        // Changes which layout toByteArray and toString produce.
        this.transportType = transportType;
    }


    /**
     * @return the transactionIdentifier
     */
    public int getTransactionIdentifier() {
        return transactionIdentifier;
    }


    /**
     * @param transactionIdentifier the transactionIdentifier to set
     */
    public void setTransactionIdentifier(final int transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }


    /**
     * @return the protocolIdentifier
     */
    public int getProtocolIdentifier() {
        return protocolIdentifier;
    }


    /**
     * @param protocolIdentifier the protocolIdentifier to set
     */
    public void setProtocolIdentifier(final int protocolIdentifier) {
        // addMbapHeader always writes 0 for the protocol identifier and does not read this field.
        this.protocolIdentifier = protocolIdentifier;
    }


    /**
     * @return the length
     */
    public int getTcpIpLength() {
        return tcpIpLength;
    }


    /**
     * @param tcpIpLength the length to set
     */
    public void setTcpIpLength(final int tcpIpLength) {
        // toByteArray computes the MBAP length itself and does not read this field; only toString
        // prints it.
        this.tcpIpLength = tcpIpLength;
    }


    /**
     * @return the uintIdentifier
     */
    public byte getUintIdentifier() {
        return uintIdentifier;
    }


    /**
     * @param uintIdentifier the uintIdentifier to set
     */
    public void setUintIdentifier(final byte uintIdentifier) {
        // addMbapHeader always writes 0 as the unit identifier and does not read this field.
        this.uintIdentifier = uintIdentifier;
    }


    /**
     * Formats every byte of the array as two hex digits followed by a space, for error messages.
     */
    private static String dataToString(final byte[] data) {
        final StringBuilder sb = new StringBuilder();

        for (final Byte b : data) {
            sb.append(String.format(HEX_WITH_TWO_LEADING_ZEROS, b));
        }

        return sb.toString();
    }


    /**
     * TCP has no CRC and skips calculateNumberOfDataBytes; the count fields are read in
     * decodeRestOfMessage instead.
     */
    private void decodeTcpMessage(final byte[] data) throws JctProtocolException {
        readMbapHeader(data);
        readModbusHeaderData(data);
        decodeRestOfMessage(data);
    }


    /**
     * A 23-byte frame must carry 23 - 7 + 1 = 17 in bytes 4..5; the protocol identifier and the
     * unit identifier must both be 0.
     */
    private void readMbapHeader(final byte[] data) throws JctProtocolException {
        transactionIdentifier = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data, 0, 2));
        protocolIdentifier = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data, 2, 4));
        if (protocolIdentifier != 0) {
            throw new JctProtocolException(String
                    .format("The field \"protocol identifier\" has to be 0, but was %d.", protocolIdentifier));
        }

        tcpIpLength = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data, 4, 6));
        if (tcpIpLength != data.length - TCP_MBAP_HEADER_SIZE + UNIT_IDENTIFIER_SIZE) {
            throw new JctProtocolException(String.format(
                    "Length mismatch, the \"length\" field has the value %d, but the length is actually %d.",
                    tcpIpLength, data.length - TCP_MBAP_HEADER_SIZE + UNIT_IDENTIFIER_SIZE));
        }

        uintIdentifier = data[6];
        if (uintIdentifier != 0) {
            throw new JctProtocolException(
                    String.format("The field \"unit indentifier\" has to be 0, but was %d.", uintIdentifier));
        }
    }


    /**
     * The USB header is stripped first because the CRC covers only the bytes after it. Header data
     * is read before the count and the body because both depend on the function code, the error
     * bit and the optional bytes.
     */
    private void decodeRtuMessage(final byte[] data, final TransportType transportType) throws JctProtocolException {
        final byte[] checkedData = checkForModbusOverVcpMessage(data, transportType);
        checkCrc(checkedData);
        readModbusHeaderData(checkedData);
        calculateNumberOfDataBytes(checkedData);
        decodeRestOfMessage(checkedData);
    }


    private void decodeRestOfMessage(final byte[] data) throws JctProtocolException {
        // TCP fields sit 6 bytes later than RTU fields.
        final int tcpOffset = transportType == TransportType.TCP_IP ? TCP_MBAP_HEADER_SIZE - UNIT_IDENTIFIER_SIZE : 0;
        // Example: a TCP frame with a counter byte and a network id has 6 + 2 = 8.
        final int fullOffset = getLengthOfOptionalBytes() + tcpOffset;

        if (isErrorMessage) {
            // read exception code
            exceptionCode = Optional.of((byte) (data[2 + fullOffset] & 0xFF));
            if (isExtendedErrorMessage) {
                // read number of bytes available (indicates length of data)
                numberOfDataAvailable = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(
                        Arrays.copyOfRange(data, 3 + fullOffset, 5 + fullOffset));
                // The count includes the MEI byte at position 5, which is not part of data.
                dataLength = numberOfDataAvailable - 1;

                // read MEI Type
                meiType = Optional.of((byte) (data[5 + fullOffset] & 0xFF));

                // The data starts right after the MEI byte.
                this.data = Arrays.copyOfRange(ArrayUtil.toObjectByteArray(data), 6 + fullOffset,
                        6 + dataLength + fullOffset);
            }
        } else if (functionCode.isPresent()
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_EIT.byteValue()) {

            // Example: an RTU frame with no optional bytes and 19 bytes gives 19 - 13 - 2 = 4 data
            // bytes; a TCP frame of 23 bytes gives 23 - 13 - 6 = 4.
            if (transportType == TransportType.RTU_SERIAL || transportType == TransportType.RTU_VCP) {
                // the two CRC bytes at the end are not data
                dataLength = data.length - DATA_DATA_POSITION_START - 2 - fullOffset;
            } else {
                dataLength = data.length - DATA_DATA_POSITION_START - fullOffset;
            }
            this.data = Arrays.copyOfRange(ArrayUtil.toObjectByteArray(data), DATA_DATA_POSITION_START + fullOffset,
                    DATA_DATA_POSITION_START + dataLength + fullOffset);
            // nodeId, index, subIndex, startingAddress and the count all move by the optional-byte
            // count.
            nodeId = Optional.of((byte) (data[DATA_NODEID_POSITION + fullOffset] & 0xFF));
            index = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(
                    Arrays.copyOfRange(data, DATA_INDEX_POSITION_START + fullOffset,
                            DATA_INDEX_POSITION_START + 2 + fullOffset));
            subIndex = data[DATA_SUBINDEX_POSITION + fullOffset] & 0xFF;
            startingAddress = Optional.of(ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data,
                    DATA_STARTADDRESS_POSITION_START + fullOffset, DATA_STARTADDRESS_POSITION_START + 2 + fullOffset)));
            numberOfDataAvailable = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data,
                    DATA_NUMBER_POSITION_START + fullOffset, DATA_NUMBER_POSITION_START + 2 + fullOffset));
        } else if (functionCode.isPresent()
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_READ_FULL_OD.byteValue() && !isError()) {
            // READ_FULL_OD and READ_FULL_ARRAY share one layout, with data from position 4.
            calculateReadOdReadArrayMessageLength(data);
            readOdReadArrayCopyMessageData(data, fullOffset);
        } else if (functionCode.isPresent()
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY.byteValue() && !isError()) {
            calculateReadOdReadArrayMessageLength(data);
            readOdReadArrayCopyMessageData(data, fullOffset);
        }
    }


    /**
     * Data starts at position 4, after the address, the function code and two further bytes.
     */
    private void readOdReadArrayCopyMessageData(final byte[] data, final int fullOffset) {
        this.data = Arrays.copyOfRange(ArrayUtil.toObjectByteArray(data), 4 + fullOffset, 4 + dataLength + fullOffset);
    }


    /**
     * RTU: 4 leading bytes plus 2 CRC bytes, so 6; TCP: 6 MBAP bytes plus 4, so 10, with no CRC.
     */
    private void calculateReadOdReadArrayMessageLength(final byte[] data) {
        if (transportType == TransportType.RTU_SERIAL || transportType == TransportType.RTU_VCP) {
            dataLength = data.length - 6;
        } else {
            dataLength = data.length - 10;
        }
    }


    /**
     * Called for RTU only. For errors the offset is 0, since optional bytes are read only for
     * non-error EIT frames. decodeRestOfMessage later overwrites the count for extended errors and
     * EIT frames, so the value set here remains only for READ_FULL_OD.
     */
    private void calculateNumberOfDataBytes(final byte[] data) throws JctProtocolException {
        final int off = getLengthOfOptionalBytes();
        if (isErrorMessage) {
            if (data[2 + off] != ModbusUtil.EXTENDED_EXCEPTION.byteValue()) {
                numberOfDataAvailable = 0;
            } else {
                final byte[] length = new byte[2];
                // Bytes 3 and 4 are read without the offset; this is the same 16-bit count that
                // decodeRestOfMessage reads again.
                length[0] = (byte) (data[3] & 0xFF);
                length[1] = (byte) (data[4] & 0xFF);
                numberOfDataAvailable = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(length);
                dataLength = numberOfDataAvailable - 1;
            }
        } else if (functionCode.isPresent()
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_EIT.byteValue()) {
            numberOfDataAvailable = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(
                    Arrays.copyOfRange(data, DATA_NUMBER_POSITION_START + off, DATA_NUMBER_POSITION_START + 2 + off));
        } else if (functionCode.isPresent()
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_READ_FULL_OD.byteValue()) {
            if (!isError()) {
                numberOfDataAvailable = data[3 + off] & 0xFF;
            } else {
                numberOfDataAvailable = 0;
            }
        }
    }


    private void readModbusHeaderData(final byte[] data) {
        int offset = 0;
        if (transportType == TransportType.TCP_IP) {
            // Shifts RTU positions to TCP ones, as described at TCP_MBAP_HEADER_SIZE.
            offset = TCP_MBAP_HEADER_SIZE - 1;
        }

        functionCode = Optional.of((byte) (data[DATA_FUNCTIONCODE_POSITION + offset] & 0xFF));

        if (transportType == TransportType.RTU_SERIAL || transportType == TransportType.RTU_VCP) {
            address = (byte) (data[DATA_ADDRESS_POSITION + offset] & 0xFF);
        }

        // A set high bit (0x80) in the function-code byte marks an error response.
        isErrorMessage = (data[1 + offset] & 0x80) == 128;
        isExtendedErrorMessage = false; // can be set to true later, by default it is false
        if (!isErrorMessage
                && (functionCode.get() & 0x7F) == ModbusUtil.FUNCTION_CODE_EIT.byteValue()) {
            meiType = Optional.of((byte) (data[DATA_MEITYPE_POSITION + offset] & 0xFF));

            // Optional bytes begin at position 5, right after the reserved byte, in the order
            // counter, network id, encoded data; each one moves the next read one byte further.
            int readPosition = DATA_NODEID_POSITION + offset;

            protocolOptions = (byte) (data[DATA_PROTOCOLOPTIONS_POSITION + offset] & 0xFF);
            if ((protocolOptions & PROTOCOL_CONTROL_COUNTER_BYTE_OPTION) == PROTOCOL_CONTROL_COUNTER_BYTE_OPTION) {
                counterByte = Optional.of(data[readPosition]);
                readPosition++;
            }
            if ((protocolOptions & PROTOCOL_CONTROL_NETWORK_ID_OPTION) == PROTOCOL_CONTROL_NETWORK_ID_OPTION) {
                networkId = Optional.of(data[readPosition]);
                readPosition++;
            }
            if ((protocolOptions & PROTOCOL_CONTROL_ENCODED_DATA_OPTION) == PROTOCOL_CONTROL_ENCODED_DATA_OPTION) {
                encodedData = Optional.of(data[readPosition]);
            }
        } else if (isErrorMessage && data[2 + offset] == ModbusUtil.EXTENDED_EXCEPTION.byteValue()) {
            // extended exceptions have the error bit set in the function code, so it is removed here
            isExtendedErrorMessage = true;
            // An extended exception carries its MEI type at position 5, after the two count bytes.
            meiType = Optional.of((byte) (data[5 + offset] & 0xFF));
            functionCode = Optional.of((byte) (this.functionCode.get() & 0x7F));
        }
        // rest of the message can be decoded from another function as it is the same for both non extended exception
        // messages and normal messages
    }


    /**
     * Returns 0..3, the number of optional bytes between the reserved byte and the nodeId.
     */
    private int getLengthOfOptionalBytes() {
        int length = 0;
        length += counterByte.isPresent() ? 1 : 0;
        length += networkId.isPresent() ? 1 : 0;
        length += encodedData.isPresent() ? 1 : 0;
        return length;
    }


    /**
     * The last two bytes must equal the CRC computed over all the bytes before them.
     */
    private static void checkCrc(final byte[] data) throws JctProtocolException {
        final byte[] crc = ModbusUtil.calculateCRC(ArrayUtil.toObjectByteArray(data), 0, data.length - 2);

        // decode the last two bytes of the data to check that the CRC is fine
        if (crc[0] != data[data.length - 2] || crc[1] != data[data.length - 1]) {
            throw new JctProtocolException(String.format(
                    "CRC mismatch, calculated 0x%02X%02X, the data told 0x%02X%02X, full data: %s", crc[0], crc[1],
                    data[data.length - 2], data[data.length - 1], dataToString(data)));
        }
    }


    /**
     * Only a VCP frame that starts with 'N','T' is unwrapped; any other frame is returned
     * unchanged and decoded as plain RTU. Example: a header length of 17 requires 21 bytes in
     * total.
     */
    private static byte[] checkForModbusOverVcpMessage(final byte[] data, final TransportType transportType)
            throws JctProtocolException {
        if (transportType == TransportType.RTU_VCP && (data[0] & 0xFF) == ASCII_CHAR_N
                && (data[1] & 0xFF) == ASCII_CHAR_T) {
            final Byte[] lengthData = new Byte[2];
            lengthData[0] = data[2];
            lengthData[1] = data[3];
            final int tmpLength = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(lengthData);
            if (tmpLength + VCP_HEADER_LENGTH != data.length) {
                throw new JctProtocolException(String.format(
                        "Length mismatch, the USB frame told %d bytes but %d bytes arrived; full data: "
                                + dataToString(data),
                        tmpLength, data.length));
            }
            // we generate a clean modbus message from this
            return Arrays.copyOfRange(data, 4, data.length);
        }
        // not modbus over USB
        return data;
    }


    /**
     * Protocol identifier and unit identifier are written as 0, the values readMbapHeader
     * requires. The length written here is a placeholder that toByteArray overwrites.
     */
    private void addMbapHeader(final ArrayList<Byte> retVal) {
        retVal.add(ModbusUtil.getHighByte(transactionIdentifier));
        retVal.add(ModbusUtil.getLowByte(transactionIdentifier));
        retVal.add((byte) 0);
        retVal.add((byte) 0);
        retVal.add(ModbusUtil.getHighByte(dataLength + UNIT_IDENTIFIER_SIZE));
        retVal.add(ModbusUtil.getLowByte(dataLength + UNIT_IDENTIFIER_SIZE));
        retVal.add((byte) 0);
    }


    /**
     * The zero length bytes are placeholders that setUsbHeaderLength fills once the CRC has been
     * appended.
     */
    private void addUsbHeader(final ArrayList<Byte> retVal) {
        retVal.add((byte) ASCII_CHAR_N);
        retVal.add((byte) ASCII_CHAR_T);
        retVal.add((byte) 0);
        retVal.add((byte) 0);
    }


    /**
     * Writes the number of bytes after the four-byte header into positions 2 and 3.
     */
    private void setUsbHeaderLength(final ArrayList<Byte> retVal) {
        retVal.set(2, ModbusUtil.getHighByte(retVal.size() - VCP_HEADER_LENGTH));
        retVal.set(3, ModbusUtil.getLowByte(retVal.size() - VCP_HEADER_LENGTH));
    }


}
