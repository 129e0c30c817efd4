package com.mitatro.jct.can.canopen.internal;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.can.canopen.Coder;
import com.mitatro.jct.can.canopen.Decoder;
import com.mitatro.jct.can.enums.CommandSpecifier;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.od.enums.Length;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the reading and writing of entries via SDO.
 */
public class SdoHandler implements CanReceiver {

	/**
	 * The minimal possible value for an CAN-open nodeId.
	 */
	private static final int MIN_NODE_ID = 1;

	/**
	 * The maximal possible value for an CAN-open nodeId.
	 */
	private static final int MAX_NODE_ID = 127;

	/**
	 * The index of the vendor id
	 */
	private static final int OD_INDEX_VENDOR_ID = 0x1018;

	/**
	 * The sub-index of the vendor id
	 */
	private static final int OD_SUBINDEX_VENDOR_ID = 1;

	/**
	 * The nodeId.
	 */
	private int nodeId;

	/**
	 * The adapter.
	 */
	private CanAdapter adapter;

	/**
	 * The receive message lock.
	 */
	private final Object receiveMessageLock = new Object();

	/**
	 * The transmit lock.
	 */
	private final Object transmitLock = new Object();

	/**
	 * The answer received from the CAN bus.
	 */
	private Optional<CanOpenMessage> receiveMessage;

	/**
	 * The log instance.
	 */
	private final Log log = LogFactory.getLog(getClass());
	
	/**
	 * The timeout interval
	 */
	private int timeoutMs = 1000;

	/**
	 * Constructor of the {@link SdoHandler}.
	 * 
	 * @param nodeId
	 *            the nodeId for this handler
	 * @param adapter
	 *            the adapter
	 */
	public SdoHandler(final int nodeId, final CanAdapter adapter) {
		this.nodeId = nodeId;
		this.adapter = adapter;
		this.adapter.addCanReceiver(this);
		this.receiveMessage = Optional.empty();
	}

	/**
	 * Creates a {@link CanOpenMessage} for a write SDO, sends it and waits for an answer. If no answer is received in time, an exception is thrown.
	 * 
	 * @param index
	 *            the od index for the write access
	 * @param subIndex
	 *            the od subIndex for the write access
	 * @param length
	 *            the {@link Length} of the entry
	 * @param value
	 *            the value to write
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	public void writeToOd(final int index, final int subIndex, final Length length, final Long value) throws JctProtocolException,
			JctResourceException {
		// transmitLock keeps one request in flight at a time. There is a single receiveMessage
		// slot, so two overlapping requests could take each other's answers.
		synchronized (transmitLock) {
			CanOpenMessage message = createWriteMessage(index, subIndex, length, value);
			try {
				manageTransmitAndErrorHandling(message, CommandSpecifier.InitDownload);
			} catch (JctProtocolException e) {
				throw new JctProtocolException(String.format("Failed to write value %d (%X) to %04X:%02X with SDO", value, value, index, subIndex), e);
			}
		}
	}

	/**
	 * Creates a {@link CanOpenMessage} for a read SDO, sends it and waits for an answer. If no answer is received in time, an exception is thrown.
	 * 
	 * @param index
	 *            the od index for the read access
	 * @param subIndex
	 *            the od subIndex for the read access
	 * @return the value from the OD
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	public Long readFromOd(final int index, final int subIndex) throws JctProtocolException, JctResourceException {
		synchronized (transmitLock) {
			try {
				CanOpenMessage answer = manageTransmitAndErrorHandling(createReadMessage(index, subIndex), CommandSpecifier.InitUpload);
				// A segmented or block answer cannot be turned into a number. The abort is sent so
				// the server does not keep the started upload open.
				if (Decoder.isSegmentedOrBlockUpload(answer.getData()[0])) {
					adapter.sendMessage(generateSdoAbortMessage(index, subIndex));
					throw new JctProtocolException("The response is a normal transfer (likely a string, not a number).");
				}
				return Decoder.getSdoValue(answer);
			} catch (JctProtocolException e) {
				throw new JctProtocolException(String.format("Failed to read from %04X:%02X with SDO", index, subIndex), e);
			}
		}
	}

	@Override
	public void accept(final CanOpenMessage message) {
		int cobId = message.getCobId();
		// SDO responses (server to client) use COB-IDs 0x580 + nodeId
		if (cobId < 0x580 || cobId > 0x580 + MAX_NODE_ID) {
			return;
		}
		int forNodeId = message.getCobId() - 0x580;
		if (forNodeId == nodeId) {
			synchronized (receiveMessageLock) {
				// There is one slot, so a later response for this node overwrites an earlier one
				// that waitForAnswer has not yet taken.
				receiveMessage = Optional.of(message);
			}
		}
	}

	/**
	 * Creates a {@link CanOpenMessage} for a read SDO, sends it and waits for an answer. If no answer is received in time, an exception is thrown.
	 * 
	 * @param index
	 *            the od index for the read access
	 * @return a {@link Byte} array containing the bytes read from the OD
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	public Byte[] readBytesFromOd(final int index) throws JctProtocolException, JctResourceException {
		synchronized (transmitLock) {
			CanOpenMessage answer = null;
			answer = manageTransmitAndErrorHandling(createReadMessage(index, 0), CommandSpecifier.InitUpload);

			// An expedited answer already holds the data in bytes 4 to 7. A normal transfer only
			// announces the size and needs segment requests.
			if (!Decoder.isNormalTransfer(answer)) {
				return readBytesFromOdExpedited(answer);
			} else {
				return readBytesFromOdNormal(index, answer);
			}
		}
	}

	/**
	 * Creates a {@link CanOpenMessage} for a read SDO, sends it and waits for an answer. If no answer is received in time, an exception is thrown.
	 * 
	 * @param index
	 *            the od index for the read access
	 * @return the String read from the OD
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	public String readStringFromOd(final int index) throws JctProtocolException, JctResourceException {
		// readBytesFromOd takes transmitLock again. Java monitors are reentrant, so this nesting
		// does not block.
		synchronized (transmitLock) {
			return new String(convertByteArray(readBytesFromOd(index)), StandardCharsets.US_ASCII);
		}
	}

	/**
	 * Writes a {@code byte[]} array to OD via a segmented download.
	 * 
	 * @param index
	 *            the index
	 * @param subIndex
	 *            the subindex
	 * @param data
	 *            the data to write
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	public void writeBytesToOd(final int index, final int subIndex, final byte[] data) throws JctProtocolException, JctResourceException {
		synchronized (transmitLock) {
		CanOpenMessage transmit = new CanOpenMessage();
		// Requests go to 0x600 + nodeId, so node 5 is addressed on 0x605.
		transmit.setCobId(0x600 + nodeId);
		setMessageDefaults(transmit);
		CanOpenMessage answer;
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitDownload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);
		Coder.setSdoNormalTransfer(transmit, true);
		Coder.setSdoSizeIndicated(transmit, true);
		// With size indicated, the four data bytes of the initiate message hold the total byte
		// count of the following segments.
		Coder.setSdoData(transmit, Length.FOUR_BYTES, data.length);
		answer = manageTransmitAndErrorHandling(transmit, CommandSpecifier.InitDownload);
		transmit.resetMessageData();
		setMessageDefaults(transmit);
		transmit.setCobId(0x600 + nodeId);
		// The toggle is set here and flipped at the top of the loop before every send, so
		// consecutive segments carry alternating toggle values.
		Coder.setToggleBit(transmit, true);
		answer.resetMessageData();
		// ------------------ Download initiated, now start the segmented download. ----------------

		int runningLength = data.length;
		int seekPointer = 0;
		boolean downloadActive = true;
		while (downloadActive) {
			Coder.alternateToggleBit(transmit);
			if (runningLength <= 7) {
				Coder.setLastSegment(transmit, true);
				downloadActive = false;
			} else {
				Coder.setLastSegment(transmit, false);
			}

			// Bytes after the payload are filled with 0xFF so that data from the previous segment
			// is not sent again in a short last segment.
			Arrays.fill(transmit.getData(), 1, transmit.getData().length, (byte) 0xFF);

			int packageLength = (runningLength <= 7) ? runningLength : 7;
			for (int i = 1; i < packageLength + 1; i++) {
				transmit.getData()[i] = data[seekPointer];
				seekPointer++;
			}

			// The low nibble of byte 0 carries, in bits 1 to 3, how many of the seven data bytes
			// are unused. With 3 data bytes, 4 bytes are unused, so 4 << 1 = 0x08 is written after
			// clearing those bits with ~0xE. Other bits, such as the toggle and last-segment
			// flags, are kept.
			byte bytesNotContainingData = (byte) (7 - packageLength);
			transmit.getData()[0] = transmit.getData()[0] &= (byte) ~0xE;
			transmit.getData()[0] = transmit.getData()[0] |= (byte) (bytesNotContainingData << 1);
			
			manageTransmitAndErrorHandling(transmit, CommandSpecifier.DownloadSegment, index, subIndex);

			// On the last segment this goes to zero or below. The loop ends through
			// downloadActive, not through this value. Ten bytes go out as segments of 7 and 3, and
			// an empty array sends one last segment with no data and 7 unused bytes.
			runningLength -= 7;
		}
		}
	}

	/**
	 * Getter for the node id;
	 * 
	 * @return the nodeId
	 */
	public int getNodeId() {
		return nodeId;
	}

	/**
	 * Converts a {@link Byte} array to a {@code byte[]} array
	 * 
	 * @param byteObjects
	 *            the byte objects
	 * @return the byte primitives
	 */
	private static byte[] convertByteArray(final Byte[] byteObjects) {
		// Each Byte is unboxed, so a null element throws NullPointerException.
		byte[] bytes = new byte[byteObjects.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = byteObjects[i];
		}
		return bytes;
	}

	/**
	 * Reads byte values from the OD, if the values are given in a normal transfer.
	 * 
	 * @param index
	 *            the index to read
	 * @param answer
	 *            the original request answer
	 * @return the read bytes
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	private Byte[] readBytesFromOdNormal(final int index, CanOpenMessage answer) throws JctProtocolException, JctResourceException {
		// Bits 2 and 3 of byte 0 give the number of unused size bytes, so responseLength is 4
		// minus that. The size is read little-endian from byte 4 on. For example, bytes 0x10 0x01
		// 0x00 0x00 give 0x110 = 272.
		int responseLength = 4 - ((answer.getData()[0] & 0xC) >> 2);
		int uploadSize = 0;
		for (int i = 0; i < responseLength; i++) {
			uploadSize |= (Decoder.toUnsignedInt(answer.getData()[i + 4])) << (i * 8);
		}
		// A negative int here means the top bit of the 32-bit size was set. That is above
		// Integer.MAX_VALUE and cannot be collected into a list, so the transfer is aborted.
		if (uploadSize < 0) {
			adapter.sendMessage(generateSdoAbortMessage(index, 0));
			throw new JctProtocolException("The promised upload length of " + Integer.toUnsignedString(uploadSize) + " byte is not supported.");
		}
		int runningUploadSize = uploadSize;

		// Request upload segment
		CanOpenMessage transmit = createReadMessage(index, 0);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.UploadSegment, true);
		// This is set for the same reason as in the download. The loop flips the toggle before
		// each segment request.
		Coder.setToggleBit(transmit, true);

		List<Byte> data = new ArrayList<>();
		boolean uploadActive = true;

		while (uploadActive) {
			Coder.alternateToggleBit(transmit);
			answer.resetMessageData();
			answer = manageTransmitAndErrorHandling(transmit, CommandSpecifier.UploadSegment, index, 0);
			if (Decoder.isLastSegment(answer)) {
				uploadActive = false;
			}

			int numberReceivedData = Decoder.getSdoSegmentedLength(answer);
			// This is checked before subtracting, so a server sending more bytes than it announced
			// gets an abort instead of a negative remainder.
			if ((runningUploadSize - numberReceivedData) < 0) {
				adapter.sendMessage(generateSdoAbortMessage(index, 0));
				throw new JctProtocolException("The promised upload length of " + uploadSize + " byte was not correct. " + runningUploadSize
						+ " bytes are left in the connection, the current message has " + numberReceivedData + " data.");
			}

			runningUploadSize -= numberReceivedData;
			for (int i = 1; i < numberReceivedData + 1; i++) {
				data.add(answer.getData()[i]);
			}
		}
		return data.toArray(new Byte[0]);
	}

	/**
	 * Reads byte values from the OD, if the values are given in an expedited transfer.
	 * 
	 * @param answer
	 *            the original request answer
	 * @return the read bytes
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 */
	private Byte[] readBytesFromOdExpedited(final CanOpenMessage answer) throws JctProtocolException {

		Optional<Integer> dataLength = Decoder.getDataLengthFromMessageInfo(answer);

		if (!dataLength.isPresent()) {
			throw new JctProtocolException("No data length information found in " + answer);
		}

		// Copy the bytes manually into the boxed array.
		Byte[] retVal = new Byte[dataLength.get()];

		// Extract data portion
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = answer.getData()[4 + i];
		}

		// Only the indicated number of data bytes is returned, in transmission order.
		return retVal;
	}

	/**
	 * The final handling of the transmit and receive.
	 * 
	 * @param transmit
	 *            the {@link CanOpenMessage}to transmit
	 * @param expectedAnswerCs
	 *            the expected answer message
	 * @return the answer, if everything was ok
	 * @throws JctProtocolException
	 *             in case of errors while waiting for the answer or invalid parameters
	 * @throws JctResourceException
	 *             in case of a resource error while transmitting or waiting
	 */
	private CanOpenMessage manageTransmitAndErrorHandling(final CanOpenMessage transmit, final CommandSpecifier expectedAnswerCs) throws JctProtocolException,
			JctResourceException {
		return manageTransmitAndErrorHandling(transmit, expectedAnswerCs, Decoder.getIndex(transmit).get(), Decoder.getSubindex(transmit).get());
	}

	/**
	 * The final handling of the transmit and receive for the entry {@code index}:{@code subIndex}.
	 */
	private CanOpenMessage manageTransmitAndErrorHandling(final CanOpenMessage transmit, final CommandSpecifier expectedAnswerCs, final int index,
			final int subIndex) throws JctProtocolException, JctResourceException {
		// Any answer left over from an earlier request is dropped before sending.
		synchronized (receiveMessageLock) {
			receiveMessage = Optional.empty();
		}
		// The message is sent before waiting. A response arriving before waitForAnswer starts is
		// still kept in receiveMessage.
		adapter.sendMessage(transmit);
		CanOpenMessage answer;
		try {
			answer = waitForAnswer();
		} catch (JctTimeoutException | InterruptedException e) {
			String errorMessage;
			if (e instanceof JctTimeoutException) {
				errorMessage = "Timeout waiting for answer to: " + transmit.toString();
			} else {
				errorMessage = "Interrupted while waiting for answer to: " + transmit.toString();
			}
			log.error(errorMessage, e);
			// The abort after a timeout or interrupt releases the server side before the exception
			// is thrown.
			adapter.sendMessage(generateSdoAbortMessage(index, subIndex));
			throw new JctTimeoutException(errorMessage, e);
		}
		// The error and abort checks come before the command-specifier check. A server abort is
		// reported as such and is not answered with a second abort.
		if (Decoder.isSdoErrorMessage(answer)) {
			String errorMessage = Decoder.getSdoErrorDescription(answer);
			String description = String.format("The SDO access to " + getEntryString(index, subIndex) + " returned an error:\n%s\n%s", errorMessage, answer);
			throw new JctProtocolException(description);
		}
		if (Decoder.getCommandSpecifierRequest(answer) == CommandSpecifier.AbortTransfer) {
			String description = String.format("The SDO access to " + getEntryString(index, subIndex) + " was aborted via 'sdo abort' :\n%s", answer);
			throw new JctProtocolException(description);
		}
		if (Decoder.getCommandSpecifierResponse(answer) != expectedAnswerCs) {
			// On an unexpected answer an abort is sent so the server leaves the transfer instead
			// of waiting for the next step.
			adapter.sendMessage(generateSdoAbortMessage(index, subIndex));
			String description = "The answer was not the expected " + expectedAnswerCs + " but was " + Decoder.getCommandSpecifierResponse(answer);
			throw new JctProtocolException(description);
		} else {
			return answer;
		}
	}

	/**
	 * Waits until a response to a transmitted {@link SdoHandler} message is received. If no response is received within the {@code timeout}, an exception is thrown.
	 * 
	 * @return a {@link CanOpenMessage}, if an answer was found
	 * @throws JctTimeoutException
	 *             if no response was received within the {@code timeout}
	 * @throws InterruptedException
	 *             in case of an interruption of the response handling
	 */
	private CanOpenMessage waitForAnswer() throws InterruptedException, JctTimeoutException {
		long startTime = System.currentTimeMillis();
		CanOpenMessage returnMessage = null;
		final int MAX_ADDITIONAL_RETRIES = 2;
		int additionalRetries = 0;
		while (true) {
			long elapsed = System.currentTimeMillis() - startTime;
			// Running past timeoutMs does not throw at once. Three more polls are made, with
			// additionalRetries going 1, 2, 3, and the exception comes only when the counter
			// exceeds MAX_ADDITIONAL_RETRIES.
			if (elapsed > timeoutMs) {
				if (additionalRetries > MAX_ADDITIONAL_RETRIES) {
					throw new JctTimeoutException("Timeout while waiting for SDO answer, elapsed=" + elapsed + " , additionalRetries=" + additionalRetries);
				}
				additionalRetries++;
			}
			synchronized (receiveMessageLock) {
				if (receiveMessage.isPresent()) {
					returnMessage = receiveMessage.get();
					// The slot is cleared while still holding the lock, so each response is handed
					// to exactly one wait.
					receiveMessage = Optional.empty();
					break;
				}
			}
			TimeUnit.MICROSECONDS.sleep(10);
		}
		return returnMessage;
	}

	/**
	 * Sets default values for an CanOpenMessage.
	 * 
	 * @param transmit
	 *            the {@link CanOpenMessage} to set defaults to
	 */
	private static void setMessageDefaults(final CanOpenMessage transmit) {
		// SDO frames always carry eight data bytes, whatever part of them is used.
		transmit.setDataLength((byte) 8);
		transmit.setExtendedFrameFormat(false);
		transmit.setRtrMsg(false);
		transmit.setSelfSend(true);
	}

	/**
	 * Converts {@link CanOpenMessage} information into a string representation.
	 * 
	 * @param index
	 *            the index for the message
	 * @param subIndex
	 *            the subindex for the message
	 * @return the string description
	 */
	private static String getEntryString(final int index, final int subIndex) {
		return String.format("%04X:%02X", index, subIndex);
	}

	private CanOpenMessage generateSdoAbortMessage(final int index, final int subIndex) throws JctProtocolException {
		CanOpenMessage message = new CanOpenMessage();
		message.setCobId(0x600 + nodeId);
		setMessageDefaults(message);
		Coder.setCommandSpecifier(message, CommandSpecifier.AbortTransfer, true);
		Coder.setSdoIndex(message, index);
		Coder.setSdoSubindex(message, subIndex);
		return message;
	}

	/**
	 * 
	 * Creates a write message with a fixed length.
	 * 
	 * @param index
	 *            the index
	 * @param subIndex
	 *            the subIndex
	 * @param length
	 *            the length of the data to send.
	 * @param value
	 *            the value
	 * @return the created message
	 * @throws JctProtocolException
	 *             in case of invalid parameters
	 */
	private CanOpenMessage createWriteMessage(final int index, final int subIndex, final Length length, final Long value) throws JctProtocolException {
		CanOpenMessage msg = new CanOpenMessage();
		setMessageDefaults(msg);
		msg.setCobId(0x600 + nodeId);
		Coder.setCommandSpecifier(msg, CommandSpecifier.InitDownload, true);
		// A cleared normal-transfer bit makes this an expedited download, with the value carried
		// in the initiate message itself.
		Coder.setSdoNormalTransfer(msg, false);
		Coder.setSdoSizeIndicated(msg, true);
		Coder.setSdoIndex(msg, index);
		Coder.setSdoSubindex(msg, subIndex);
		Coder.setSdoLength(msg, length);
		Coder.setSdoValue(msg, length, value);
		msg.setDataLength((byte) 8);
		return msg;
	}

	/**
	 * Creates a read message, for the given {@code index} and {@code subIndex}.
	 * 
	 * @param index
	 *            the index
	 * @param subIndex
	 *            the subIndex
	 * @return the created {@link CanOpenMessage}
	 * @throws JctProtocolException
	 *             in case of invalid parameters
	 */
	private CanOpenMessage createReadMessage(final int index, final int subIndex) throws JctProtocolException {
		CanOpenMessage transmit = new CanOpenMessage();
		transmit.setCobId(0x600 + nodeId);
		setMessageDefaults(transmit);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitUpload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);
		return transmit;
	}
}
