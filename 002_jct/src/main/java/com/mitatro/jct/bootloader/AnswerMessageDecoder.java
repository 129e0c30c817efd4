/*
 * Decodes bootloader answer frames. The byte-array methods first parse the frame into a Command
 * through CommandFactory, then render its payload as ASCII or hex text. ASCII answers are
 * classified by their success, fail or busy prefix. The version decoders reject short frames,
 * check the payload for the failure prefix, and read 4-byte integers at fixed offsets after an
 * 8-byte header.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.ArrayUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

public class AnswerMessageDecoder {

	public static String getCommandDataAsString(Command command) {
		return new String(
				command.getData(),
				StandardCharsets.US_ASCII
		);
	}

	public static String getCommandDataAsString(byte[] data) throws JctProtocolException {
		var cmd = CommandFactory.getFromByteArray(data);
		return getCommandDataAsString(cmd);
	}

	public static String getCommandDataAsHexadecimalString(byte[] data) throws JctProtocolException {
		var cmd = CommandFactory.getFromByteArray(data);
		return readBytesAsHexadecimalString(
				cmd.getData(),
				0,
				cmd.getDataLength()
		);
	}

	/**
	 * Matching is by prefix, so "OKAY" followed by any extra text still counts as success; a null
	 * answer throws.
	 */
	public static boolean isAnswerSuccess(String answer) {
		return answer.startsWith(BootloaderConstants.BLL_CMD_ANSWER_SUCCESS);
	}

	public static boolean isAnswerFailed(String answer) {
		return answer.startsWith(BootloaderConstants.BLL_CMD_ANSWER_FAIL);
	}

	public static boolean isAnswerBusy(String answer) {
		return answer.startsWith(BootloaderConstants.BLL_CMD_ANSWER_BUSY);
	}


	@SuppressWarnings({"MagicNumber"})
	public static VersionValues deconstructVersionMessage(byte[] bytes) throws JctProtocolException {

		// Twenty bytes cover the 8-byte header plus three 4-byte integers at offsets 8, 12 and 16;
		// any release tag starts at 20.
		if (bytes.length < BootloaderConstants.VALID_HEADER_SIZE_20) {
			throw new JctProtocolException("Invalid response (too short): " + ArrayUtil.toString(bytes));
		}

		// The failure check looks only at the parsed payload, but the exception text shows the
		// whole raw frame.
		if (isAnswerFailed(getCommandDataAsString(bytes))) {
			String bootloaderMsg = new String(bytes, StandardCharsets.US_ASCII);
			throw new JctProtocolException("Answer Failed: " + bootloaderMsg);
		}

		int productID = ArrayUtil.getAsInt(bytes, 8, 12);
		int hardwareVersion = ArrayUtil.getAsInt(bytes, 12, 16);
		int bootloaderVersion = ArrayUtil.getAsInt(bytes, 16, 20);
		// The tag runs to the end of the frame; with exactly 20 bytes it comes out as an empty
		// string.
		String bootloaderReleaseTag = readPrintableString(bytes, 20, bytes.length);

		return new VersionValues(productID, hardwareVersion, bootloaderVersion, bootloaderReleaseTag);
	}

	@SuppressWarnings({"MagicNumber", "magicnumber"})
	public static Optional<Version2Values> deconstructVersion2Message(byte[] bytes) throws JctProtocolException {

		// Twelve bytes is the minimum: the 8-byte header plus hwGroup.
		if (bytes.length < BootloaderConstants.VALID_HEADER_SIZE_8 + Integer.BYTES) {
			throw new JctProtocolException("Invalid response (too short): " + ArrayUtil.toString(bytes));
		}

		if (isAnswerFailed(getCommandDataAsString(bytes))) {
			// Unlike the first version decoder, a failed answer yields an empty result instead of
			// an exception.
			return Optional.empty();
		}

		var hwGroup = ArrayUtil.getAsInt(bytes, 8, 12);

		// fieldBusses is optional; -1 when the response does not carry it
		var fieldBusses = -1;
		if (bytes.length >= 16) {
			fieldBusses = ArrayUtil.getAsInt(bytes, 12, 16);
		}

		return Optional.of(new Version2Values(hwGroup, fieldBusses));
	}

	private static String readPrintableString(byte[] data, int start, int end) {
		var sb = new StringBuilder();
		// The copy has one slot more than the range; when end is the array length,
		// Arrays.copyOfRange fills that slot with zero, which ends the loop. Reading also stops at
		// the first 0x00 or 0xFF, and other unprintable bytes appear as text such as "[0x07]".
		for (var b : Arrays.copyOfRange(data, start, end + 1)) {
			if (isPrintable(b)) {
				sb.append((char) b);
			} else if (b != 0 && b != (byte) 0xFF) {
				sb.append(String.format("[0x%02X]", b));
			} else {
				break;
			}
		}

		return sb.toString().trim();
	}

	private static String readBytesAsHexadecimalString(byte[] data, int start, int end) {
		var sb = new StringBuilder();
		// End is exclusive, so the bytes 0x0A and 0xFF give "0AFF".
		for (var b : Arrays.copyOfRange(data, start, end)) {
			sb.append(String.format("%02X", b));
		}

		return sb.toString();
	}

	@SuppressWarnings("MagicNumber")
	private static boolean isPrintable(byte b) {
		// Only ASCII space through tilde pass; negative bytes never do.
		return (b >= 0x20 && b <= 0x7e);
	}

	private AnswerMessageDecoder() {
		throw new AssertionError("Utility class");
	}

}
