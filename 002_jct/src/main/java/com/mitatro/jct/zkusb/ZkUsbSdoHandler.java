/*
 * Builds text commands for a ZK-USB-CAN-1 adapter that read and write object dictionary entries
 * over SDO, sends them through the adapter proxy and parses the text replies. Each public
 * operation formats one CRLF-terminated command line and sends it; every reply is first scanned
 * for ERROR, which raises JctProtocolException, and then checked for OK or NEXT or decoded as
 * payload. Numbers and domain data travel base64-encoded. Domain transfers are split into numbered
 * segments starting at 1: only the first carries the full command, address, datatype and length,
 * and later ones carry a segment command, specifier and data. nodeId and adapterProxy are set once
 * in the constructor and used by every command.
 */
package com.mitatro.jct.zkusb;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.enums.Length;
import com.mitatro.jct.utils.ArrayUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for the SDO Commands.
 *
 */
public class ZkUsbSdoHandler {

    /** Node ID of ZK-USB-CAN-1. */
    private int nodeId;

    /**
     * Carries every request and returns the adapter's reply, waiting at most the timeout passed
     * with each call.
     */
    private MitatroAdapterProxy adapterProxy;
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Token position of the data after "rlseg" in every segment reply except the first.
     */
    private static final int DATA_OFFSET = 2;
    /**
     * Maximum number of base64 characters per written domain segment. For example, 700 raw bytes
     * encode to 936 characters and are sent as four segments of 256, 256, 256 and 168.
     */
    private static final int SEGMENT_SIZE = 256;

    /**
     * The offsets below count tokens from "rlseg" in the first segment reply: specifier at +1,
     * datatype at +2, decoded length at +3, data at +4.
     */
    private static final int COMMAND_SPECIFIER_POS_OFFSET = 1;
    private static final int DATATYPE_POS_OFFSET = 2;
    private static final int DATALENGTH_POS_OFFSET = 3;
    private static final int INIT_DATA_OFFSET = 4;


    /**
     * @param nodeId nodeId
     * @param adapterProxy can adapter proxy
     */
    public ZkUsbSdoHandler(int nodeId, MitatroAdapterProxy adapterProxy) {
        this.nodeId = nodeId;
        this.adapterProxy = adapterProxy;
    }


    /**
     * Important: does no base64 decoding.
     * @param address the OD address
     * @param timeout the timeout
     * @return String representation of the object dictionary entry
     * @throws JctProtocolException e
     */
    public String readStringFromOd(OdAddress address, int timeout) throws JctProtocolException {
        // Requests the entry as VISUAL_STRING; the reply has its quotes and line breaks stripped
        // and is returned as text.
        ZkUsbCanMessage message = createReadMessage(address, Optional.of(ZkUsbCanDatatype.VISUAL_STRING));
        InternalMessage response = sendAndCheckForErrorsAndThrow(message, timeout);

        String newData = response.toString();
        newData = removeQuotes(newData);
        newData = removeNewLineCarrierReturn(newData);

        return newData;
    }

    /**
     * Reads raw data (int, etc) from OD.
     * @param address the OD address
     * @param timeout timeout in ms
     * @return the data as long value
     * @throws JctProtocolException e
     */
    public long readRawNumber(OdAddress address, int timeout) throws JctProtocolException {
        // Requests the entry as DOMAIN so the reply is base64 text, which is decoded and assembled
        // into a long by ArrayUtil.
        ZkUsbCanMessage message = createReadMessage(address, Optional.of(ZkUsbCanDatatype.DOMAIN));
        InternalMessage response = sendAndCheckForErrorsAndThrow(message, timeout);

        String newData = response.toString();
        newData = removeNewLineCarrierReturn(newData);

        byte[] decoded = Base64.decodeBase64(newData);
        return ArrayUtil.byteArrayToLongLowByteFirst(ArrayUtil.toObjectByteArray(decoded));
    }

    /**
     * Writes raw data to OD.
     * @param address the address where to write too
     * @param value the value to write
     * @param length the length
     * @param timeout the timeout
     * @throws JctProtocolException e
     */
    public void writeNumberRaw(OdAddress address, long value, Length length, int timeout) throws JctProtocolException {
        ZkUsbCanMessage message = createWriteRawMessage(address, value, length);
        InternalMessage response = sendAndCheckForErrorsAndThrow(message, timeout);
        // A reply free of ERROR must still contain OK, or the write counts as failed.
        checkIfMessageIsOk(response);
    }

    /**
     * Configures the SDO Timeout.
     * @param timeout timeout in ms
     * @throws JctProtocolException e
     */
    public void setSdoTimeout(int timeout) throws JctProtocolException {
        ZkUsbCanMessage message = createTimeoutMessage(timeout);
        // The same value is also used as the wait time for the adapter's acknowledgement.
        InternalMessage response = sendAndCheckForErrorsAndThrow(message, timeout);
        checkIfMessageIsOk(response);
    }


    /**
     * Write raw bytes to domain.
     * Important: Assumes the bytes are not base64 encoded.
     *
     * @param address the address
     * @param base64 the bytes
     * @param timeout the timeout
     * @throws JctProtocolException e
     */
    public void writeBytesToDomain(OdAddress address, byte[] base64, int timeout) throws JctProtocolException {

        // The announced size is the raw byte count taken before encoding, not the base64 length.
        int overallSize = base64.length;
        base64 = Base64.encodeBase64(base64);

        // Counts segments by rounding up: 936 characters give ceil(3.66) = 4. An empty input
        // encodes to zero characters, so the loop never runs and nothing is sent.
        int numberOfTransfers = (int) Math.ceil(base64.length / (double) SEGMENT_SIZE);

        for (int segment = 1; segment <= numberOfTransfers; segment++) {
            ZkUsbCanMessage message = createWriteDomainMessage(address, base64, segment, overallSize);
            InternalMessage response = sendAndCheckForErrorsAndThrow(message, timeout);
            // Intermediate segments must be acknowledged with NEXT and the final one with OK; any
            // other reply throws and stops the remaining segments.
            if (isLastTransfer(numberOfTransfers, segment)) {
                checkIfMessageIsOk(response);
            } else {
                checkIfMessageIsNext(response);
            }
        }


    }

    private boolean isLastTransfer(int numberOfTransfers, int segment) {
        return segment == numberOfTransfers;
    }


    /**
     * @param address address
     * @param timeout timeout
     * @return the bytes read
     * @throws JctProtocolException e
     */
    public byte[] readBytesFromDomain(OdAddress address, int timeout) throws JctProtocolException {

        // The same "rl" command is sent on each pass. The reply's segment counter must run 1, 2, 3
        // and so on, and the loop ends when the reply's specifier marks the last segment.
        List<Byte> dataReceived = new ArrayList<>();
        int segmentCounterCompareValue = 1;
        int dataLength = 0;
        boolean lastMessage = false;

        while (!lastMessage) {

            ZkUsbCanMessage message = createReadFromDomainMessage(address);
            // Calls the proxy directly, so these exchanges are not debug-logged, but replies are
            // still checked for ERROR.
            InternalMessage response = adapterProxy.sendAndReceive(message, timeout);
            checkForErrorInMessage(response);

            String newData = response.toString();

            if (!newData.contains("rlseg")) {
                throw new JctProtocolException("Received invalid message, expected >>rlseg<<, but got : " + newData);
            }

            // Splits on single spaces, and all fields are then located by their offset from the
            // "rlseg" token.
            List<String> dataList = Lists.newArrayList(Splitter.on(" ").split(newData));
            int posOfReadInitCommand = dataList.indexOf("rlseg");

            CommandSpecifier info = decodeCommandSpecifier(dataList, posOfReadInitCommand);
            checkSegmentCounterOrThrow(segmentCounterCompareValue, info);
            segmentCounterCompareValue++;

            // Only the first segment carries the datatype and the decoded length, which is why its
            // data sits at a different offset.
            if (info.getSegmentCounter() == 1) {
                checkDatatype(dataList, posOfReadInitCommand);
                dataLength = decodeDataLength(dataList, posOfReadInitCommand);
            }

            String data = decodeData(dataList, posOfReadInitCommand, info);
            // The base64 text of all segments is collected and decoded once at the end, so where
            // the segment boundaries fall does not affect decoding.
            dataReceived.addAll(Bytes.asList(data.getBytes(StandardCharsets.UTF_8)));

            lastMessage = info.isLastSegment();
        }

        // dataLength is always set, because the counter check forces the first reply to be segment
        // 1.
        return decodeDataAndCheckLength(dataReceived, dataLength);
    }

    private byte[] decodeDataAndCheckLength(List<Byte> dataReceived, int dataLength) throws JctProtocolException {
        Byte[] dataconv = dataReceived.toArray(new Byte[dataReceived.size()]);
        byte[] tmp = ArrayUtils.toPrimitive(dataconv);
        byte[] base64decoded = Base64.decodeBase64(tmp);

        // Compares the decoded byte count with the length the first segment announced.
        if (dataLength != base64decoded.length) {
            throw new JctProtocolException("Received Number of bytes: " + base64decoded.length
                + " does not the expected number: " + dataLength);
        }

        return base64decoded;
    }

    private String decodeData(List<String> dataList, int posOfReadInitCommand, CommandSpecifier info) {
        if (info.getSegmentCounter() == 1) {
            return getInitData(dataList, posOfReadInitCommand);
        } else {
            return getData(dataList, posOfReadInitCommand);
        }
    }

    private void checkSegmentCounterOrThrow(int segmentCounterCompareValue, CommandSpecifier info)
            throws JctProtocolException {
        if (info.getSegmentCounter() != segmentCounterCompareValue) {
            throw new JctProtocolException("Invalid Segment counter, received " + info.getSegmentCounter()
                + " but expected " + segmentCounterCompareValue);
        }
    }

    private CommandSpecifier decodeCommandSpecifier(List<String> dataList, int posOfReadInitCommand)
            throws JctProtocolException {
        String commandSpecifierValue = dataList.get(posOfReadInitCommand + COMMAND_SPECIFIER_POS_OFFSET);
        return new CommandSpecifier(commandSpecifierValue);
    }

    private String getData(List<String> dataList, int posOfReadInitCommand) {
        String data = dataList.get(posOfReadInitCommand + DATA_OFFSET);
        return removeNewLineCarrierReturn(data);
    }

    private String getInitData(List<String> dataList, int posOfReadInitCommand) {
        String data = dataList.get(posOfReadInitCommand + INIT_DATA_OFFSET);
        return removeNewLineCarrierReturn(data);
    }

    private int decodeDataLength(List<String> dataList, int posOfReadInitCommand) throws JctProtocolException {
        try {
            // Integer.decode accepts the "0x" hex form, e.g. "0x02BC" gives 700, as well as plain
            // decimal.
            return Integer.decode(dataList.get(posOfReadInitCommand + DATALENGTH_POS_OFFSET));
        } catch (NumberFormatException e) {
            throw new JctProtocolException("Invalid dataLength format: " + e);
        }
    }

    private void checkDatatype(List<String> dataList, int posOfReadInitCommand) throws JctProtocolException {
        String datatype = dataList.get(posOfReadInitCommand + DATATYPE_POS_OFFSET);
        if (!datatype.equals("d")) {
            throw new JctProtocolException("Expected datatype domain (d) but got: " + datatype);
        }
    }

    /**
     * Removes every LF and CR anywhere in the string, not only trailing ones.
     */
    String removeNewLineCarrierReturn(String newData) {
        newData = newData.replaceAll("\\n", "");
        newData = newData.replaceAll("\\r", "");
        return newData;
    }

    String removeQuotes(String newData) {
        newData = newData.replaceAll("\"", "");
        return newData;
    }

    /**
     * Logs both directions at debug level; an ERROR reply throws here before the caller sees it.
     */
    InternalMessage sendAndCheckForErrorsAndThrow(ZkUsbCanMessage message, int timeout)
            throws JctProtocolException {
        log.debug("ZK-USB-CAN-1 Message send: " + message);
        InternalMessage response = adapterProxy.sendAndReceive(message, timeout);
        log.debug("ZK-USB-CAN-1 Message received: " + response);
        checkForErrorInMessage(response);
        return response;
    }


    /**
     * The first segment yields "<node> wl 0x<index> 0x<sub> 0x<specifier> <domain type> 0x<size>
     * <data>" followed by CRLF; later segments yield "<node> wlseg 0x<specifier> <data>". The
     * datatype part ends with its own space, so the data is appended directly.
     */
    ZkUsbCanMessage createWriteDomainMessage(OdAddress address, byte[] base64words, int segmentCounter, int overallSize)
            throws JctProtocolException {
        StringBuilder sb = new StringBuilder();

        sb.append(Integer.toString(nodeId));

        sb.append(" ");

        sb.append(setCommand(address, segmentCounter));

        sb.append(" ");

        sb.append(setCommandSpecifier(base64words, segmentCounter));

        sb.append(" ");

        sb.append(setDatetypeAndOverallSize(segmentCounter, overallSize));

        sb.append(setData(base64words, segmentCounter));

        sb.append("\r\n");

        return new ZkUsbCanMessage(sb.toString());
    }

    private String setData(byte[] base64words, int segmentCounter) {
        // Segment n starts at (n - 1) * 256. subarray clips the end to the array length, so
        // segment 4 of 936 characters covers characters 768 to 935.
        int startIndex = (segmentCounter - 1) * SEGMENT_SIZE;


        byte[] bytesToSend = null;
        bytesToSend = ArrayUtils.subarray(base64words, startIndex, startIndex + SEGMENT_SIZE);



        return new String(bytesToSend, StandardCharsets.UTF_8);
    }

    /**
     * The size is padded to four hex digits; larger sizes simply print more digits.
     */
    private String setDatetypeAndOverallSize(int segmentCounter, int overallSize) {

        //Only first segment
        if (segmentCounter == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(ZkUsbCanDatatype.DOMAIN.getName());
            sb.append(" 0x");
            sb.append(String.format("%04X", overallSize));
            sb.append(" ");
            return sb.toString();
        }
        return "";
    }

    private String setCommandSpecifier(byte[] base64words, int segmentCounter)
            throws JctProtocolException {
        StringBuilder sb = new StringBuilder();

        boolean isLast = isLastSegment(base64words, segmentCounter);

        // The specifier encodes the first-segment flag, the last-segment flag and the counter, and
        // is printed as four hex digits.
        CommandSpecifier info = new CommandSpecifier(segmentCounter == 1, isLast, segmentCounter);
        sb.append("0x");
        sb.append(String.format("%04X", info.createCommandSpecifierValue()));

        return sb.toString();
    }

    private String setCommand(OdAddress address, int segmentCounter) {
        StringBuilder sb = new StringBuilder();
        if (segmentCounter == 1) {
            sb.append("wl ");
            sb.append(printOdAddress(address));
        } else {
            sb.append("wlseg");
        }
        return sb.toString();
    }


    private boolean isLastSegment(byte[] base64words, int segment) {
        // Last when segment * 256 reaches the length. With 936 characters, segment 3 gives 768
        // (not last) and segment 4 gives 1024 (last), matching the transfer count in
        // writeBytesToDomain.
        return segment * SEGMENT_SIZE >= base64words.length;
    }

    /**
     * An adapter setting rather than an SDO command, so it carries no node ID.
     */
    ZkUsbCanMessage createTimeoutMessage(int timeout) {
        StringBuilder sb = new StringBuilder();
        sb.append("set sdo_timeout ");
        sb.append(timeout);
        sb.append("\r\n");

        return new ZkUsbCanMessage(sb.toString());
    }

    /**
     * Segmented domain read with no datatype token; the reply's datatype is checked on the first
     * segment instead.
     */
    ZkUsbCanMessage createReadFromDomainMessage(OdAddress address) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(nodeId));
        sb.append(" rl ");
        sb.append(printOdAddress(address));
        sb.append("\r\n");

        return new ZkUsbCanMessage(sb.toString());
    }

    /**
     * An empty Optional leaves out the datatype token.
     */
    ZkUsbCanMessage createReadMessage(OdAddress address, Optional<ZkUsbCanDatatype> optionalDatatype) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(nodeId));
        sb.append(" r ");
        sb.append(printOdAddress(address));

        if (optionalDatatype.isPresent()) {
            ZkUsbCanDatatype datatype = optionalDatatype.get();
            sb.append(" ");
            sb.append(datatype.getName());
        }

        sb.append("\r\n");

        return new ZkUsbCanMessage(sb.toString());
    }

    ZkUsbCanMessage createWriteRawMessage(OdAddress address, long value, Length length) throws JctProtocolException {

        // The value is cut to length.getLength() bytes, base64-encoded and sent as DOMAIN in one
        // "w" command, with no segmenting.
        byte[] valueLowByteFirst = ArrayUtil.longToByteArray(value, length.getLength());
        byte[] base64 = Base64.encodeBase64(valueLowByteFirst);

        String data = new String(base64, StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(nodeId));
        sb.append(" w ");
        sb.append(printOdAddress(address));
        sb.append(" ");

        sb.append(ZkUsbCanDatatype.DOMAIN.getName());
        sb.append(" ");
        sb.append(data);

        sb.append("\r\n");

        return new ZkUsbCanMessage(sb.toString());
    }

    private String printOdAddress(OdAddress address) {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Index as four uppercase hex digits and subindex as two, e.g. index 0x1018 subindex 1
        // gives "0x1018 0x01".
        sb.append(String.format("%04X", address.getIndex()));
        sb.append(" 0x");
        sb.append(String.format("%02X", address.getSubIndex()));

        return sb.toString();
    }

    /**
     * Check if Adapter returned an error message.
     * @param message the message to check for error
     * @throws JctProtocolException e
     */
    void checkForErrorInMessage(InternalMessage message) throws JctProtocolException {
        String received = message.toString();

        // Uppercased so any casing of "error" is detected. The error number is read from the
        // second space-separated token, in hex with 0x or in decimal: "ERROR 0x0A" with CRLF
        // becomes "0A" and then 10, which is looked up in ZkUsbCanErrorTypes.
        received = received.toUpperCase(Locale.ENGLISH);
        if (received.contains("ERROR")) {
            String[] split = received.split(" ");
            String errorNumber = removeNewLineCarrierReturn(split[1]);
            received = errorNumber.replace(" ", "");
            Long errorNumberValue = null;
            if (errorNumber.contains("0X")) {
                errorNumber = errorNumber.replace("0X", "");
                errorNumberValue = Long.parseLong(errorNumber, 16);
            } else {
                errorNumberValue = Long.parseLong(errorNumber);
            }
            throw new JctProtocolException("Communication Error: " + received + ", "
                + ZkUsbCanErrorTypes.getErrorMessageByNumber(errorNumberValue));
        }
    }


    private void checkIfMessageIsOk(InternalMessage response) throws JctProtocolException {
        // A case-sensitive substring test on the whole reply.
        if (!response.toString().contains("OK")) {
            throw new JctProtocolException("Unknown return message (Expected OK): " + response.toString());
        }

    }


    private void checkIfMessageIsNext(InternalMessage response) throws JctProtocolException {
        // NEXT is the adapter's acknowledgement that it expects a further segment.
        if (!response.toString().contains("NEXT")) {
            throw new JctProtocolException("Unknown return message: " + response.toString());
        }

    }


}
