package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.ArrayUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A parser for the 'info.bin' file that is located on the root directory of a USB-Stick.
 * 
 *
 */
public class InfoBinFileParser {

	/** position of the byte that decides between the old and the new info file format */
	private static final int FORMAT_DECIDER_POSITION = 112;

	public static final String DEFAULT_NAME = "INFO.BIN";

	/**
	 * Parses the 'info.bin' from the given root directory.
	 * 
	 * @param root the USB root directory with the info file.
	 * @param infoBinFileName The custom name of the info bin file.
	 * @return an holder of {@link InfoBinData} with the parsed content.
	 * @throws JctResourceException in case the file is not available or not readable.
	 */
	public static InfoBinData parseInfoBin(final File root, final String infoBinFileName) throws JctResourceException {
		return parseInfoBinFile(new File(root, infoBinFileName));
	}

	/**
	 * Parses the 'INFO.BIN' from the given root directory.
	 *
	 * @param root the USB root directory with the info file.
	 * @return an holder of {@link InfoBinData} with the parsed content.
	 * @throws JctResourceException in case the file is not available or not readable.
	 */
	public static InfoBinData parseInfoBin(final File root) throws JctResourceException {
		return parseInfoBinFile(new File(root, DEFAULT_NAME));
	}

	private static InfoBinData parseInfoBinFile(File infoBin) throws JctResourceException {
		if (!infoBin.exists()) {
			throw new JctResourceException("The file " + infoBin.getAbsolutePath() + " is not available");
		}

		byte[] data = null;
		try {
			data = Files.readAllBytes(infoBin.toPath());
		} catch (IOException e) {
			throw new JctResourceException("The file " + infoBin.getAbsolutePath() + " is not readable.", e);
		}

		// The file must be at least 113 bytes. In the new layout byte 112 starts the software
		// version string, so 0xFF there marks the old layout.
		if (data.length <= FORMAT_DECIDER_POSITION) {
			throw new JctResourceException("The file " + infoBin.getAbsolutePath() + " is too short.");
		}
		if (data[FORMAT_DECIDER_POSITION] == (byte) 0xFF)
			return parseOldInfoFormat(data);
		else
			return parseNewInfoFormat(data);
	}

	/**
	 * New layout offsets run up to byte 160. Bytes 96 to 99 and 108 to 111 are not read.
	 */
	private static InfoBinData parseNewInfoFormat(byte[] data) {
		InfoBinData infoBinDataExtended = new InfoBinData();
		infoBinDataExtended.setInfoData(readPrintableString(data, 0, 16));
		infoBinDataExtended.setSerialNumber(readPrintableString(data, 16, 48));

		infoBinDataExtended.setProductCode(readNumber(data, 48, 52));
		infoBinDataExtended.setWeeklySerial(readNumber(data, 52, 56));
		infoBinDataExtended.setHardwareRevisionNumber(readNumber(data, 56, 60));
		infoBinDataExtended.setBootloaderVersionNumber(readNumber(data, 60, 64));

		infoBinDataExtended.setProductName(readPrintableString(data, 64, 96));

		infoBinDataExtended.setHardwareRevisionString(readPrintableString(data, 100, 108));

		infoBinDataExtended.setSoftwareVersionString(readPrintableString(data, 112, 144));

		infoBinDataExtended.setUniqueDeviceId(readBytesAsHexadecimalString(data, 144, 156));

		infoBinDataExtended.setHardwareGroup(readNumber(data, 156, 160));
		return infoBinDataExtended;
	}

	/**
	 * The old layout has only the info string and two serial slots. The info string doubles as the
	 * software version.
	 */
	private static InfoBinData parseOldInfoFormat(byte[] data) {
		InfoBinData infoBinData = new InfoBinData();
		String infoData = readPrintableString(data, 0, 16);

		infoBinData.setInfoData(infoData);
		infoBinData.setSoftwareVersionString(infoData);

		final String serial1 = readPrintableString(data, 32, 60);
		final String serial2 = readPrintableString(data, 60, 88);

		// The second serial slot wins when it is not empty. If both slots are empty the serial
		// stays "".
		if (serial2.length() > 0) {
			infoBinData.setSerialNumber(serial2);
		} else {
			if (serial1.length() > 0)
				infoBinData.setSerialNumber(serial1);
		}
		return infoBinData;
	}

	/**
	 * Stops at the first 0 or 0xFF byte. Other non-printable bytes, including all bytes of 0x80
	 * and above, appear as "[0xNN]", e.g. 0x07 gives "[0x07]". The result is trimmed.
	 */
	private static String readPrintableString(final byte[] data, final int start, final int end) {
		final StringBuilder sb = new StringBuilder();
		for (final byte b : Arrays.copyOfRange(data, start, end)) {
			if (isPrintable(b)) {
				sb.append((char) b);
			} else {
				if (b == 0 || b == (byte) 0xFF) {
					break;
				} else {
					sb.append(String.format("[0x%02X]", b));
				}
			}
		}
		return sb.toString().trim();
	}

	private static String readBytesAsHexadecimalString(final byte[] data, final int start, final int end) {
		final StringBuilder sb = new StringBuilder();
		for (final byte b : Arrays.copyOfRange(data, start, end)) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static boolean isPrintable(byte b) {
		return b >= 0x20 && b <= 0x7E;
	}

	/**
	 * Reads the range low byte first, e.g. 01 00 00 00 gives 1. A protocol error is rethrown
	 * unchecked.
	 */
	private static long readNumber(final byte[] data, final int start, final int end) {
		byte[] numberArray = Arrays.copyOfRange(data, start, end);
		try {
			return ArrayUtil.byteArrayToLongLowByteFirst(ArrayUtil.toObjectByteArray(numberArray));
		} catch (JctProtocolException e) {
			throw new JctUncheckedException("Exception", e);
		}
	}

	/**
	 * Throws so that even reflection cannot create an instance.
	 */
	private InfoBinFileParser() {
		throw new AssertionError("Utility class");
	}
}
