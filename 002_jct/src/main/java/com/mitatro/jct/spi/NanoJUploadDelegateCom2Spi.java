/*
 * Uploads a NanoJ program by deleting the current one, starting a file write on the NANO_J domain,
 * then sending the data in blocks of up to 1024 bytes as Com2Spi messages. After each block it
 * asks the domain to write the block to flash. It stops with an exception unless the status read
 * back is 0.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.domain.DomainControl;
import com.mitatro.jct.domain.DomainDelegate;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.nanoj.NanoJUploadDelegateOd;
import com.mitatro.jct.utils.ArrayUtil;

public class NanoJUploadDelegateCom2Spi extends NanoJUploadDelegateOd {
	private OdDelegateCom2Spi odDelegateCom2Spi;
	private static final int MAX_BLOCK_SIZE = 1024;

	public NanoJUploadDelegateCom2Spi(OdDelegateCom2Spi odDelegate) {
		super(odDelegate);
		this.odDelegateCom2Spi = odDelegate;
	}

	@Override
	public void uploadProgram(byte[] data) throws JctProtocolException, JctResourceException {
		deleteCurrentProgram();
		odDomainDelegate.sendDomainCommand(DomainDelegate.Domain.NANO_J, DomainControl.WRITE_FILE_INIT);

		Com2SpiMessage sendMessage = new Com2SpiMessage();
		sendMessage.setInfoByte(new InfoByte(0x03)); // nanoj upload has the infobyte set to 3
		Com2SpiDelegate com2SpiDelegate = new Com2SpiDelegate(odDelegateCom2Spi.getSerialPort());

		int startIndex = 0;
		int endIndex = -1;
		int blockCounter = 0;
		while (startIndex < data.length) {
			// Example: 2500 bytes give blocks 0-1023, 1024-2047 and 2048-2499. Only the last
			// block, holding 452 bytes, gets indication 9 instead of 1.
			endIndex = Math.min(startIndex + MAX_BLOCK_SIZE - 1, data.length - 1);
			int transmissionLength = endIndex - startIndex + 1;
			byte indication = 1;
			if (endIndex == data.length - 1) {
				indication += 8;
			}

			// Every block is sent as 1028 bytes: four header bytes and then the data, with unused
			// space left at 0xFF, so a short last block is padded.
			byte[] buffer = new byte[1028];
			ArrayUtil.fill(buffer, 0xff);
			buffer[0] = indication;
			buffer[1] = (byte) blockCounter;
			buffer[2] = 0x04;
			buffer[3] = 0x00;
			System.arraycopy(data, startIndex, buffer, 4, transmissionLength);
			sendMessage.setData(buffer);

			com2SpiDelegate.sendMessageAndDiscardAnswer(sendMessage);

			odDomainDelegate.sendDomainCommand(DomainDelegate.Domain.NANO_J, DomainControl.WRITE_BLOCK_TO_FLASH);
			long answer = odDomainDelegate.getStatusForDomain(DomainDelegate.Domain.NANO_J);
			if (answer != 0) {
				throw new JctProtocolException(
						"Error while uploading NanoJ program: 0x1F57:2 was " + answer + " instead of expected 0.");
			}

			startIndex = endIndex + 1;
			blockCounter++;
		}
	}
}
