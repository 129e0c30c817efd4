/*
 * Uploads a firmware or bootloader image to the controller by writing its bytes as a file under
 * "/fs/", using an Ethernet file-transfer delegate built from the given REST object-dictionary
 * delegate. The File overload reads the whole file into memory and hands the bytes to the
 * byte-array overload, which takes the remote file name from the data.
 */
package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.filetransfer.FileTransferDelegateEthernet;
import com.mitatro.jct.firmware.FirmwareHelper;
import com.mitatro.jct.firmware.IFirmwareUploadDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUploadDelegateRest implements IFirmwareUploadDelegate {

	private final Log log = LogFactory.getLog(getClass());
	
	FileTransferDelegateEthernet fileTransferDelegate;

    public FirmwareUploadDelegateRest(OdDelegateRest odDelegate)
    {
    	this.fileTransferDelegate = new FileTransferDelegateEthernet(odDelegate);
    }

	@Override
	public void uploadFirmware(File file) throws JctProtocolException, JctResourceException {
		// perform file opening
		try
		{
			byte[] dataBytes = Files.readAllBytes(file.toPath());
			uploadFirmware(dataBytes);
		}
		catch (IOException e)
		{
			// A failed read is reported as a resource error that names the file and includes the
			// I/O error text.
			throw new JctResourceException("Error opening file: " + file + ", Error: " + e);
		}
		
	}

	@Override
	public void uploadFirmware(byte[] data) throws JctProtocolException, JctResourceException {
		// The name comes from the image bytes, so the local file name does not affect the remote
		// path.
		String filename = "/fs/" + FirmwareHelper.getFilenameFromDataBytes(data);

		log.info("Try to transfer firmware/bootloader to " + filename);
		this.fileTransferDelegate.downloadFile(filename, data);
		log.info("Transfer Firmware/Bootloader successfully");
	}

}
