package com.mitatro.jct.can.canopen;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.can.enums.CommandSpecifier;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.enums.Length;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.Disposable;
import com.mitatro.jct.utils.Flag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents an interface for all Sdo communication. This class continuously checks for answers and in case
 * of errors (ABORT responses) it will also throw exceptions. It also handles segmented and expedited transfer. Read,
 * Write and Upload(bytes) commands will always wait for a suitable answer from the node that is associated with the
 * Sdo Message. This class is intended to only handle a single controller. Therefore every controller must have its own
 * instance of this class.
 */
public class SdoHandler implements CanReceiver, Disposable {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Guards receiveMessage. accept() notifies on it when an answer is stored.
     */
    private final Object receiveMessageSignal = new Object();
    /**
     * Held for a whole request/response exchange, so only one transfer per handler is in flight
     * and answers don't get mixed up in the single receive slot.
     */
    private final Object transmitLock = new Object();

    private CanAdapter canAdapter;
    private int nodeId;
    /**
     * Single-slot mailbox: a newer answer replaces one that waitForAnswer has not yet taken.
     */
    private Optional<CanOpenMessage> receiveMessage;
    private Flag disposedFlag = new Flag("This SDO handler has already been disposed");
    /**
     * Base wait per answer. waitForAnswer can run a few milliseconds past it.
     */
    private int timeoutMs = 1000;

    /**
     * Creates a SDO handler and registers it as receiver at the given {@link CanAdapter}. This should be done only
     * once for each node.
     *
     * @param nodeId Node Id that is used to perform the SDO transfer.
     * @param canAdapter Can Adapter to send SDO messages via.
     */
    public SdoHandler(int nodeId, CanAdapter canAdapter) {
        this.nodeId = nodeId;
        this.canAdapter = canAdapter;
        this.canAdapter.addCanReceiver(this);
        receiveMessage = Optional.empty();
    }

    @Override
    public void dispose() {
        disposedFlag.throwIfSet();
        canAdapter.removeCanReceiver(this);
        disposedFlag.set();
    }

    /**
     * Representation of SDO write command. Writes the information given by value to the object dictionary address.
     *
     * @param odAddress object dictionary address (index and subindex).
     * @param length size of the encoded value.
     * @param value value for encoding.
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    public void writeToOd(OdAddress odAddress, Length length, Long value) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            CanOpenMessage message = createWriteMessage(odAddress, length, value);
            try {
                // Only protocol errors are rewrapped with the value in decimal and hex. Resource
                // errors pass through unchanged.
                manageTransmitAndErrorHandling(message, CommandSpecifier.INIT_DOWNLOAD);
            } catch (JctProtocolException e) {
                throw new JctProtocolException(String.format( 
                    "Failed to write value %d (0x%X) to %s in node %d with SDO (%s)",
                    value,
                    value,
                    odAddress.toString(),
                    nodeId,
                    e.getMessage()
                ), e);
            }
        }
    }

    /**
     * Representation of SDO read command.
     *
     * @param odAddress object dictionary address (index and subindex).
     * @return Will return the decoded value of the expedited answer.
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    public Long readFromOd(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            CanOpenMessage answer = null;
            try {
                answer = manageTransmitAndErrorHandling(createReadMessage(odAddress), CommandSpecifier.INIT_UPLOAD);
                if (Decoder.isSegmentedOrBlockUpload(answer.getData()[0])) {
                    // SDO upload can be expedited or segmented. Because we expect only 1 to 4 byte of value, everything
                    // that is not expedited  must be tried to be aborted, or the slave might get stuck waiting for an upload segment
                   
                    canAdapter.sendMessage(generateSdoAbortMessage(odAddress));
                    throw new JctProtocolException("The response is a normal transfer (likely a string, not a number).");
                }
                return Decoder.getSdoValue(answer);
            } catch (JctProtocolException e) {
                throw new JctProtocolException(String.format( 
                    "Failed to read from %s from node %d with SDO",
                    odAddress.toString(),
                    nodeId
                ), e);
            }
        }
    }

    /**
     * Incoming message handler for SDO messages if the incoming node id differs from the right node_id, then the message is not handled.
     *
     * @throws JctProtocolException
     */
    @Override
    public void accept(CanOpenMessage message) throws JctProtocolException {
        // After dispose, any message still delivered here throws.
        disposedFlag.throwIfSet();
        int cobId = message.getCobId();

        // SDO responses (server to client) use COB-IDs 1408 to 1535
        if (cobId < Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT || cobId > Defines.COBID_TX_SDO_NODEID_UPPER_LIMIT) {
            //  this is no SDO message
            return;
        }

        // SDO server responses use 1408 + node id, e.g. COB-ID 1413 belongs to node 5.
        int forNodeId = (message.getCobId() - Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT);
        if (forNodeId == nodeId) {
            // An abort or error response is stored first, so the waiting request receives it, and
            // then throws here.
            synchronized (receiveMessageSignal) {
                receiveMessage = Optional.of(message);
                receiveMessageSignal.notifyAll();
            }
            checkForErrorMessages(message);
        }
    }

    private void checkForErrorMessages(CanOpenMessage message) throws JctProtocolException {
        if (Decoder.getCommandSpecifierRequest(message) == CommandSpecifier.ABORT_TRANSFER) {
           
            String description = String.format("The SDO access was aborted via 'sdo abort' :"
                                               + "%s this might be normal during restart of controller", message.toString());
            throw new JctProtocolException(description);
        }
        if (Decoder.isSdoErrorMessage(message)) {
           
            String errorMessage = Decoder.getSdoErrorDescription(message);
           
            throw new JctProtocolException(String.format("Error during SDO access  %s: nAnswer: %s", message.toString(),
                errorMessage));
        }

    }

    /**
     * This function is used to read large amounts of data (longer than 4 bytes) from the object dictionary.
     *
     * @param odAddress see readFromOd
     * @return the received bytes
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    public Byte[] readBytesFromOd(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            CanOpenMessage answer = manageTransmitAndErrorHandling(createReadMessage(odAddress), CommandSpecifier.INIT_UPLOAD);

            return handleByteUpload(odAddress, answer);

        }
    }

    /**
     * <p>
     * This function is used to read large amounts of data (longer than 4 bytes) from the object dictionary using the
     * given index and subindex.
     * </p>
     *
     * <p>
     * This command and {@link #readBytesFromOd(OdAddress)} send the same requests.
     * </p>
     *
     * @param odAddress see readBytesFromOd
     * @return see readBytesFromOd
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    public Byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            CanOpenMessage answer = manageTransmitAndErrorHandling(createReadMessage(odAddress), CommandSpecifier.INIT_UPLOAD);
            return handleByteUpload(odAddress, answer);
        }
    }

    private Byte[] handleByteUpload(OdAddress odAddress, CanOpenMessage answer) throws JctProtocolException, JctResourceException {
        //If response to a upload message is expedited or normal, has to be evaluated here.
        if (!Decoder.isNormalTransfer(answer)) {
            return readBytesFromOdExpedited(answer);
        } else {
            return readBytesFromOdNormal(odAddress, answer);
        }
    }

    /**
     * Similar to {@link #readBytesFromOd(OdAddress)} but built to indicate that the data is meant to be
     * read as a string.
     */
    public String readStringFromOd(OdAddress odAddress) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            // readBytesFromOd takes transmitLock again. Java monitors are reentrant, so the nested
            // lock does not block. Bytes are decoded as US-ASCII, and an expedited answer yields
            // as many bytes as its size tells.
            return new String(ArrayUtil.toPrimitiveByteArray(readBytesFromOd(odAddress)),
                              StandardCharsets.US_ASCII);
        }
    }

    /**
     * Writes the given bytes to the object dictionary using a segmented download.
     */
    public void writeBytesToOd(int index, int subIndex, byte[] value) throws JctProtocolException, JctResourceException {
        disposedFlag.throwIfSet();
        synchronized (transmitLock) {
            // init download message
            CanOpenMessage transmit = new CanOpenMessage();
            // Client-to-server SDO requests go to 1536 + node id, e.g. 1541 for node 5.
            transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
            setMessageDefaults(transmit);
            Coder.setCommandSpecifier(transmit, CommandSpecifier.INIT_DOWNLOAD, true);
            Coder.setSdoIndex(transmit, index);
            Coder.setSdoSubindex(transmit, subIndex);
            Coder.setSdoNormalTransfer(transmit, true);
            Coder.setSdoSizeIndicated(transmit, true);
            // The initiate message announces the total byte count, which the segments below must
            // match.
            Coder.setSdoData(transmit, Length.FOUR_BYTES, value.length);
            CanOpenMessage answer = manageTransmitAndErrorHandling(transmit, CommandSpecifier.INIT_DOWNLOAD);
            transmit.resetMessageData();
            setMessageDefaults(transmit);
            transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
            // Starts at true so the flip at the top of the loop gives toggle 0 for the first
            // segment, then 1, 0 and so on.
            Coder.setToggleBit(transmit, true);
            // download segments

            answer.resetMessageData();
            int runningLength = value.length;
            int seekPointer = 0;
            boolean downloadActive = true;

            while (downloadActive) {
               
                Coder.alternateToggleBit(transmit);
                // set last segment bit or not

                if (runningLength <= 7) {
                    Coder.setLastSegment(transmit, true);
                    downloadActive = false;
                } else {
                    Coder.setLastSegment(transmit, false);
                }
                // Unused data bytes are padded with 0xFF before the payload is copied in.
                Arrays.fill(transmit.getData(), 1,  transmit.getData().length, ((byte) 0xFF));
                // Each segment carries up to 7 bytes. Example: 10 bytes send 7, then the last 3.
                // An empty array still sends one last segment with no data.
                int packageLength = (runningLength <= 7) ? runningLength : 7;

                for (int i = 1; i < (packageLength + 1); i++) {
                    transmit.getData()[i] = value[seekPointer];
                    seekPointer++;
                }
                // number of bytes not containing data

                byte bytesNotContainingData = (byte) (7 - packageLength);
                // Bits 1..3 of byte 0 hold the count of unused bytes: clear them with 0xf1, then
                // set them. 3 data bytes give 4 << 1 = 0x08.
                transmit.getData()[0] &= 0xf1;
                transmit.getData()[0] |= bytesNotContainingData << 1;

                manageTransmitAndErrorHandling(transmit, CommandSpecifier.DOWNLOAD_SEGMENT);
                // Goes negative after the last segment, but the loop has already been told to
                // stop.
                runningLength -= 7;
            }
        }
    }

    public int getNodeId() {
        return nodeId;
    }
    public void setTimeout(int timeOutInMs) {
        timeoutMs = timeOutInMs;
    }
    public int getTimeOut() {
        return timeoutMs;
    }

    private Byte[] readBytesFromOdNormal(OdAddress odAddress, CanOpenMessage answer) throws JctProtocolException, JctResourceException {
        // Bits 2..3 of byte 0 give the unused byte count n among data bytes 4..7, so 4 - n size
        // bytes are read.
        int responseLength = 4 - ((answer.getData()[0] & 12) >> 2);
        int uploadSize = 0;
        for (int i = 0; i < responseLength; i++) {
            // Little-endian: bytes 4..7 = 0x10 00 00 00 give a size of 16.
            uploadSize |= Decoder.toUnsignedInt(answer.getData()[i + 4]) << (i * 8);
        }

        // A size with its top bit set does not fit in an int, so it is aborted and rejected. It is
        // printed unsigned.
        if (uploadSize < 0) {
            canAdapter.sendMessage(generateSdoAbortMessage(odAddress));
            throw new JctProtocolException("The indicated upload length of " + Integer.toUnsignedString(uploadSize)
                + " byte is not supported.");
        }

        int runningUploadSize = uploadSize;
        CanOpenMessage transmit = createReadMessage(odAddress);

        Coder.setCommandSpecifier(transmit, CommandSpecifier.UPLOAD_SEGMENT, true);
        // Set so the first flip inside the loop sends toggle 0.
        Coder.setToggleBit(transmit, true);

        List<Byte> data = new ArrayList<>();
        boolean uploadActive = true;

        while (uploadActive) {
           
            Coder.alternateToggleBit(transmit);

            answer.resetMessageData();
            answer = manageTransmitAndErrorHandling(transmit, CommandSpecifier.UPLOAD_SEGMENT);

            // The last segment's data is still appended before the loop ends.
            if (Decoder.isLastSegment(answer)) {
                uploadActive = false;
            }

            int numberReceivedData = Decoder.getSdoSegmentedLength(answer);

            if ((runningUploadSize - numberReceivedData) < 0) {
                // data reduces to below 0. This means we have received too many bytes. We have to send an abort
                // message and interrupt the communication.
               
                canAdapter.sendMessage(generateSdoAbortMessage(odAddress));
                throw new JctProtocolException("The promised upload length of " + uploadSize + " byte was not correct. "
                    + runningUploadSize + " bytes are left in the connection, the current message has "
                    + numberReceivedData + " data.");
            }

            runningUploadSize -= numberReceivedData;

            for (int i = 1; i < (numberReceivedData + 1); i++) {
                data.add(answer.getData()[i]);
            }
        }
        // Fewer bytes than announced fails without an abort, after the server has marked the last
        // segment.
        if (runningUploadSize > 0) {
            throw new JctProtocolException("The promised upload length of " + uploadSize + " byte was not correct. "
                + runningUploadSize + " bytes were missing after the last segment.");
        }
        return data.toArray(new Byte[0]);
    }

    /**
     * To minimize the communication delay, SDO supports an expedited transfer. Meaning all read items are inserted into
     * byte four till seven and then returned as an array.
     *
     * @param answer Can Open Message.
     * @return byte array.
     * @throws JctProtocolException
     */
    private Byte[] readBytesFromOdExpedited(CanOpenMessage answer) throws JctProtocolException {
        java.util.Optional<Integer> dataLength = Decoder.getDataLengthFromMessageInfo(answer);
        // The size information tells how many of the bytes 4..7 are data.
        if (!dataLength.isPresent()) {
            throw new JctProtocolException("No data length information found in " + answer);
        }

        Byte[] retVal = new Byte[dataLength.get()];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = answer.getData()[i + 4];
        }

        return retVal;
    }

    /**
     * Sends the message and waits for the answer. In case of timeout or interruption an abort message is sent and an
     * exception is thrown. Also checks if the correct command specifier is present.
     *
     * @param transmit message to be send. is being used when an abort message has to be send back. otherwise only for
     *        error handling in exception
     * @param expectedAnswerCs Command specifier that is expected.
     * @return message that already matches SDO address, answer and node id.
     * @throws JctProtocolException
     * @throws JctResourceException
     */

    private CanOpenMessage manageTransmitAndErrorHandling(CanOpenMessage transmit, CommandSpecifier expectedAnswerCs)
        throws JctProtocolException, JctResourceException {
        // send message out on bus.
        synchronized (receiveMessageSignal) {
            receiveMessage = Optional.empty();
        }
        canAdapter.sendMessage(transmit);
        CanOpenMessage answer = null;

        try {
            answer = waitForAnswer();
        } catch (JctTimeoutException e) {
            final String errorMessage = "Timeout waiting for answer to: " + transmit.toString();
            // anwerWithErrorAndThrow always throws, so answer is non-null below.
            anwerWithErrorAndThrow(transmit, e, errorMessage);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            final String errorMessage = "Interrupted while waiting for answer to: " + transmit.toString();
            anwerWithErrorAndThrow(transmit, e, errorMessage);
        }

       
        checkForErrorMessages(answer);
        // The abort on a mismatch is addressed to the index and subindex decoded from the answer,
        // not the request. It is skipped when they cannot be decoded.
        if (Decoder.getCommandSpecifierResponse(answer) != expectedAnswerCs) {
            log.debug("Not expected command specifier, Answer: " + Decoder.getCommandSpecifierResponse(answer) + " but expected: "
                + expectedAnswerCs.toString());

            // On this unexpected answer OD entry, an abort will be sent back, so in case of asynchronous difference of TX
            // and RX the handling of the messages gets easier.

            Optional<Integer> indexOptional = Decoder.getIndex(answer);
            Optional<Integer> subindexOptional = Decoder.getSubindex(answer);
            if (indexOptional.isPresent() && subindexOptional.isPresent()) {
                OdAddress answerAddress = new OdAddress(indexOptional.get(), subindexOptional.get());
                canAdapter.sendMessage(generateSdoAbortMessage(answerAddress));
            }

            String description = "The answer was not the expected " + expectedAnswerCs
                + " but was " + Decoder.getCommandSpecifierResponse(answer);
            throw new JctProtocolException(description);

        }
        log.trace("Answer: " + answer.toString());
        return answer;
    }

    private void anwerWithErrorAndThrow(CanOpenMessage transmit, Exception e, final String errorMessage)
            throws JctResourceException, JctProtocolException {
        log.debug(errorMessage, e);

        Optional<Integer> indexOptional = Decoder.getIndex(transmit);
        Optional<Integer> subindexOptional = Decoder.getSubindex(transmit);
        if (indexOptional.isPresent() && subindexOptional.isPresent()) {
            OdAddress transmitAddress = new OdAddress(indexOptional.get(), subindexOptional.get());
            canAdapter.sendMessage(generateSdoAbortMessage(transmitAddress));
        }

        // Both timeout and interruption surface as JctTimeoutException, after an abort for the
        // request's address.
        throw new JctTimeoutException(errorMessage, e);
    }

    private CanOpenMessage waitForAnswer() throws InterruptedException, JctTimeoutException {
        long startTime = System.currentTimeMillis();
        CanOpenMessage returnMessage = null;
        // After timeoutMs has passed, the loop makes three more slot checks and throws on the
        // fourth over-time pass. With 1000 ms that is about 1003 ms or more.
        final int MAX_ADDITIONAL_RETRIES = 2;
        int additionalRetries = 0;

        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed > timeoutMs) {
                if (additionalRetries > MAX_ADDITIONAL_RETRIES) {
                    throw new JctTimeoutException("Timeout while waiting for SDO answer, elapsed=" + elapsed + " , additionalRetries=" + additionalRetries);
                } else {
                    additionalRetries++;
                }
            }
            synchronized (receiveMessageSignal) {
                if (receiveMessage.isPresent()) {
                    // Whatever is in the slot is taken. The slot is emptied before each request
                    // is sent.
                    returnMessage = receiveMessage.get();
                    // message being used, so now a new message can come

                    receiveMessage = Optional.empty();
                    log.trace("Message received: " + returnMessage.toString());
                    break;
                }
                // Waits at most 1 ms, so the timeout is rechecked even without a notify.
                receiveMessageSignal.wait(1);
            }
        }
        return returnMessage;
    }

    private static void setMessageDefaults(CanOpenMessage transmit) {
        // SDO frames built here always use all 8 data bytes.
        transmit.setDataLength((byte) 8);
        transmit.setExtendedFrameFormat(false);
        transmit.setRtrMsg(false);
        transmit.setSelfSend(true);
    }

    private CanOpenMessage generateSdoAbortMessage(OdAddress odAddress) throws JctProtocolException {
        CanOpenMessage message = new CanOpenMessage();
        message.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
        setMessageDefaults(message);

        Coder.setCommandSpecifier(message, CommandSpecifier.ABORT_TRANSFER, true);
        Coder.setSdoIndex(message, odAddress.getIndex());
        Coder.setSdoSubindex(message, odAddress.getSubIndex());
        return message;
    }

    private CanOpenMessage createWriteMessage(OdAddress odAddress, Length length, Long value) throws JctProtocolException {
        CanOpenMessage msg = new CanOpenMessage();
        setMessageDefaults(msg);

        msg.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
        Coder.setCommandSpecifier(msg, CommandSpecifier.INIT_DOWNLOAD, true);
        Coder.setSdoNormalTransfer(msg, false);
        Coder.setSdoSizeIndicated(msg, true);
        Coder.setSdoIndex(msg, odAddress.getIndex());
        Coder.setSdoSubindex(msg, odAddress.getSubIndex());
        Coder.setSdoLength(msg, length);
        Coder.setSdoValue(msg, length, value);
        msg.setDataLength((byte) 8);
        return msg;
    }

    private CanOpenMessage createReadMessage(OdAddress odAddress) throws JctProtocolException {
        CanOpenMessage transmit = new CanOpenMessage();
        transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);

        setMessageDefaults(transmit);
        Coder.setCommandSpecifier(transmit, CommandSpecifier.INIT_UPLOAD, true);
        Coder.setSdoIndex(transmit, odAddress.getIndex());
        Coder.setSdoSubindex(transmit, odAddress.getSubIndex());
        return transmit;
    }
}
