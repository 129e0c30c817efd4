package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.nanoj.NanoJUploadDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Uploads nanoj programs to the controller over REST.
 *
 */
public class NanoJUploadDelegateRest extends NanoJUploadDelegate
{
    /**
     * The maximum size of a single uploaded piece.
     */
    private static final int MAX_UPLOAD_SIZE = 512;

	private static final int READ_TIMEOUT = 3000;

	private final HttpClient httpClient;
	private final CommunicationLock communicationLock;
	private final MultipleProgramsHelper multipleProgramsHelper;

    /**
     * Creates a new nanoj upload delegate
     *
     * @param odDelegate
     *            the od delegate
     *
     */
    public NanoJUploadDelegateRest(OdDelegateRest odDelegate)
    {
    	this.communicationLock = odDelegate.getCommunicationLock();
		// This client brings its own lock; uploads are additionally serialized against other REST
		// traffic through the delegate's lock.
		this.httpClient = new HttpClient(odDelegate.getInet4Address(), odDelegate.getTcpPort());
		httpClient.setReadTimeout(READ_TIMEOUT);

		multipleProgramsHelper = new MultipleProgramsHelper(odDelegate);
    }

    @Override
    public void uploadProgram(File source)
    	throws IOException, JctProtocolException, JctResourceException
    {
    	uploadProgram(Files.readAllBytes(source.toPath()));
    }

    @Override
    public void uploadProgram(byte[] data)
    	throws JctProtocolException, JctResourceException
    {
    	// The delegate's lock is held for the whole upload so no other request using it runs
    	// between pieces; the nested get() in uploadPiece then returns a no-op session.
    	try (CommunicationLock.Session session = communicationLock.get())
    	{
			int numBytesToUpload;

			for (int offset = 0; offset < data.length; offset += numBytesToUpload)
			{
				// Example: 1100 bytes go out as pieces of 512, 512 and 76 at offsets 0, 512 and
				// 1024. Empty data sends nothing.
				numBytesToUpload = Math.min(MAX_UPLOAD_SIZE, data.length - offset);
				byte[] buffer = new byte[numBytesToUpload];
				System.arraycopy(data, offset, buffer, 0, buffer.length);
				uploadPiece(buffer, offset);
			}
		}
    }

	@Override
	public void deleteCurrentProgram()
		throws JctProtocolException, JctResourceException
	{
		String path = getRemotePath();

		boolean doDelete = true;

		if (multipleProgramsHelper.areMultipleProgramsSupported())
		{
			try
			{
				// Any protocol error from the probe, not only a missing file, skips the delete.
				// Without multiple-program support the delete is always sent and its failure
				// propagates.
				httpClient.performHttpGet(path);
			} catch (JctProtocolException e)
			{
				// file does not exist -> no need to delete it
				doDelete = false;
			}
		}

		if (doDelete)
		{
			httpClient.performHttpDelete(path);
		}
	}

    /**
     * uploads a piece of nanoj program to the controller
     *
     * @param data
     *            the data piece
     * @param offset
     *            the offset in the program
     * @throws JctProtocolException
     */
    private void uploadPiece(byte[] data, int offset)
    		throws JctProtocolException
    {
		StringBuilder bodyBuilder = new StringBuilder();
		// Offset takes 8 hex digits and length 4, so one piece is at most 0xffff bytes. Example:
		// 76 bytes at 1024 give "offset:00000400,length:004c".
		bodyBuilder.append(String.format("offset:%08x", offset));
		bodyBuilder.append(String.format(",length:%04x", data.length));
		bodyBuilder.append(String.format(",data:;base64,%s", Base64.getEncoder().encodeToString(data)));

		try (CommunicationLock.Session session = communicationLock.get())
		{
			httpClient.performHttpPut(getRemotePath(), "application/x-www-form-urlencoded", bodyBuilder.toString());
		}
	}

	/**
	 * @return The remote path to upload the nanoj program to
	 */
	private String getRemotePath()
	{
		// Depends on the detection made once when the helper was built.
		if (multipleProgramsHelper.areMultipleProgramsSupported())
		{
			return multipleProgramsHelper.getRemotePath();
		}
		else
		{
			final String fileNameOnTheController = "VMMCODE.USR";
			return String.format("/fs/%s", fileNameOnTheController);
		}
	}
}
