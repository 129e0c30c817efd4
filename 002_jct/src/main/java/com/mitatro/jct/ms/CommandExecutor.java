/*
 * Sends an ASCII command through a subclass-supplied exchange and turns the reply into a hex
 * string. runCommand copies the command into a zero-filled 512-byte request and traces it, then
 * lets writeRequestAndReadResponse fill a 512-byte response. A reply counts as an answer only when
 * its first byte is '<'; its second byte gives the payload length. The payload is reversed before
 * hex encoding, and runCommand is synchronized so calls on one executor never overlap.
 */
package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.CommunicationTracing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommandExecutor {

	protected static final int SLEEP_BETWEEN_WRITE_READ_MS = 10;

	protected static final Log log = LogFactory.getLog(CommandExecutor.class);
	private static final char ANSWER_PREFIX = '<';

	public synchronized String runCommand(File file, String command, boolean isReadCommand) throws JctProtocolException, JctResourceException {
		final byte[] requestBytes = new byte[512];
		final byte[] responseBytes = new byte[512];

		// Clear buffers
		Arrays.fill(requestBytes, (byte) 0);
		Arrays.fill(responseBytes, (byte) 0);

		final byte[] cmdBytes = command.getBytes(StandardCharsets.US_ASCII);
		// A command of exactly 512 bytes is accepted and then fills the request with no zero byte
		// after it.
		if (cmdBytes.length > requestBytes.length) {
			throw new JctProtocolException("Command is too long: " + ArrayUtil.toString(cmdBytes));
		}
		System.arraycopy(cmdBytes, 0, requestBytes, 0, cmdBytes.length);

		notifyTracers("TX: ", requestBytes);
		writeRequestAndReadResponse(file, requestBytes, responseBytes, isReadCommand);

		if (isAnswer(responseBytes)) {
			// A zero length returns "0", while a reply that is not an answer returns an empty
			// string.
			if (responseBytes[1] == 0) { // zero-length answer
				return "0";
			}
			// Masking reads the length as unsigned (0 to 255), and the payload starts at index 2,
			// so '<', 2, 0x34, 0x12 yields bytes 34 12.
			final byte[] response = new byte[responseBytes[1] & 0xFF];
			System.arraycopy(responseBytes, 2, response, 0, response.length);

			log.debug("Command executer. Bytes Send: " + ArrayUtil.toString(requestBytes) + ", Bytes received: " + ArrayUtil.toString(response));

			// Reversing reads the payload low byte first, so bytes 34 12 become "1234".
			final String answer = toHexString(reverse(response), response.length);
			notifyTracers("RX: ", answer);
			return answer;
		} else {
			notifyTracers("RX: done", "");
		}
		return "";
	}

	protected abstract void writeRequestAndReadResponse(File file, byte[] requestBytes, byte[] responseBytes, boolean isReadCommand) throws JctProtocolException, JctResourceException;

	protected static boolean isAnswer(byte[] data) {
		return data[0] == ANSWER_PREFIX;
	}

	private static byte[] reverse(byte[] bytes) {
		if (bytes.length > 1) {
			byte b[] = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				b[b.length - i - 1] = bytes[i];
			}
			bytes = b;
		}
		return bytes;
	}

	private static String toHexString(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	private void notifyTracers(String prefix, String message) {
		CommunicationTracing.notifyTracers(prefix + message);
	}

	private void notifyTracers(String prefix, byte[] message) {
		final StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		// Trailing zero padding is cut from the trace, but index 0 is always printed, and control
		// characters show as '?'.
		int lastNonZero = message.length -1;
		while (lastNonZero > 0 && message[lastNonZero] == 0) {
			lastNonZero--;
		}
		sb.append("\"");
		for ( int i = 0; i <= lastNonZero; i++) {
			final char c = (char) (message[i] & 0xFF);
			if (Character.isISOControl(c)) {
				sb.append("?");
			} else {
				sb.append(c);
			}
		}
		sb.append("\"");
		CommunicationTracing.notifyTracers(sb.toString());
	}
}
