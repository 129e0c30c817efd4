package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.utils.TimeUtils;

import java.nio.charset.StandardCharsets;

/// Supports uploading multiple nanoj programs to the controller.
///
/// Does nothing if the controller does not support multiple nanoj programs.
public class MultipleProgramsHelper
{
	private static final OdAddress ADDRESS_ACTIVE_PROGRAM = new OdAddress(0x2303, 0);
	private static final OdAddress ADDRESS_PROGRAM_PART_1 = new OdAddress(0x2304, 1);
	private static final OdAddress ADDRESS_PROGRAM_PART_2 = new OdAddress(0x2304, 2);

	/// Program number the uploaded file is mapped to
	private static final int REMOTE_PROGRAM_NUMBER = 1;

	/// Name of the remote file containing the program
	private static final String REMOTE_NAME = "JCTUPL.USR";

	private OdDelegate odDelegate;

	private boolean areMultipleProgramsSupported = false;

	public MultipleProgramsHelper(OdDelegate odDelegate)
	{
		this.odDelegate = odDelegate;
		// Probed once here; the result never changes for this instance.
		this.areMultipleProgramsSupported = detectIfMultipleProgramsAreSupported(odDelegate);
	}

	public boolean areMultipleProgramsSupported()
	{
		return this.areMultipleProgramsSupported;
	}

	/**
	 * Tells the controller where to find the nanoj program that is about to be uploaded
	 */
	public void beforeStart()
		throws JctProtocolException, JctResourceException
	{
		if (this.areMultipleProgramsSupported)
		{
			// The file is mapped to the program number before that number is made active.
			mapRemoteFileToProgramNumber(REMOTE_NAME, REMOTE_PROGRAM_NUMBER);
			setActiveProgramNumber(REMOTE_PROGRAM_NUMBER);
		}
	}

	/**
	 * Waits for the controller to copy the newly uploaded program into its internal flash.
	 * If the controller reports the corresponding status, maps the program again and
	 * writes the command to 0x2300.
	 */
	public void afterStart()
		throws JctProtocolException, JctResourceException
	{
		if (this.areMultipleProgramsSupported)
		{
			final long sleepTime = 300; // ms
			TimeUtils.sleep(sleepTime, "Waiting for the controller to copy the NanoJ program into its internal flash");

			// Only when 0x2303 reads back exactly this value is the mapping rewritten and the
			// command written.
			final long statusCodeFromMotor = 0x0000_00AAL;

			long statusCode = odDelegate.readRawNumber(new OdAddress(0x2303, 0));
			if (statusCode == statusCodeFromMotor)
			{
				// call beforeStart again because we need to map the nanoj program number to file name
				beforeStart();

				// beforeStart() has just rewritten the mapping and active number; the command to
				// 0x2300 follows them.
				final long command = 1L;
				odDelegate.writeRawNumber(new OdAddress(0x2300, 0), command);
			}
		}
	}

	private boolean detectIfMultipleProgramsAreSupported(OdDelegate odDelegate)
	{
		// Probing for the OD addresses is a bit hackish, but it gets the job done.

		if (odDelegate instanceof OdDelegateRest)
		{
			// Only REST delegates qualify, and all three addresses must exist.
			if (odDelegate.isAddressSupported(ADDRESS_ACTIVE_PROGRAM) &&
				odDelegate.isAddressSupported(ADDRESS_PROGRAM_PART_1) &&
				odDelegate.isAddressSupported(ADDRESS_PROGRAM_PART_2))
			{
				return true;
			}
		}

		return false;
	}

	private void mapRemoteFileToProgramNumber(String remoteFileName, int programNumber)
		throws JctProtocolException, JctResourceException
	{
		// Drops everything from the first dot: "JCTUPL.USR" becomes "JCTUPL", "A.B.C" becomes "A".
		remoteFileName = remoteFileName.replaceAll("\\..*", ""); // remove extension
		// Eight bytes fill the two 32-bit entries at 4 bytes each.
		final int MAX_FILE_NAME_LENGTH = 8;
		if (remoteFileName.length() > MAX_FILE_NAME_LENGTH)
		{
			// Guarding against this prevents an ArrayIndexOutOfBounds exception further down
			throw new JctProtocolException(
				"File name is too long: " + remoteFileName
				);
		}

		byte[] bytesOfName = remoteFileName.getBytes(StandardCharsets.US_ASCII);
		byte[] bytesWithPadding = new byte[MAX_FILE_NAME_LENGTH];
		// Shorter names are zero-padded: "JCTUPL" fills six bytes, the last two stay 0.
		System.arraycopy(bytesOfName, 0, bytesWithPadding, 0, remoteFileName.length());

		// Each program uses two consecutive subindices: program 1 maps to 1 and 2, program 2 to 3
		// and 4.
		int subindex1 = (1 + 2 * (programNumber - 1));
		int subindex2 = subindex1 + 1;

		OdAddress address1 = new OdAddress(0x2304, subindex1);
		OdAddress address2 = new OdAddress(0x2304, subindex2);

		// The first char goes to the highest byte. Bytes are signed, but US-ASCII keeps them at
		// most 0x7F, so no sign extension disturbs the sum.
		odDelegate.writeRawNumber(address1,
				(bytesWithPadding[0] << 24) + // big-endian
				(bytesWithPadding[1] << 16) +
				(bytesWithPadding[2] << 8) +
				bytesWithPadding[3]);

		odDelegate.writeRawNumber(address2,
				(bytesWithPadding[4] << 24) + // big-endian
				(bytesWithPadding[5] << 16) +
				(bytesWithPadding[6] << 8) +
				bytesWithPadding[7]);

	}

	/**
	 * Sets the active nanoj program number
	 * @param number Program number to activate
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	private void setActiveProgramNumber(int number)
		throws JctProtocolException, JctResourceException
	{
		odDelegate.writeNumber(new OdAddress(0x2303, 0), number);
	}

	public String getRemotePath()
	{
		return String.format("/fs/config/%s", REMOTE_NAME);
	}
}
