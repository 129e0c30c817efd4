/*
 * Cuts keychanger frames out of the received byte stream. The length is read from the 16-bit
 * big-endian field at bytes 2 and 3.
 */
package com.mitatro.jct.bootloader.keychange;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.serial.MessagePredictor;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.List;
import java.util.Optional;

public class KeychangerPredictor implements MessagePredictor {

	@Override
	public Optional<Integer> getNextMessageLength(List<Byte> data) throws JctProtocolException {
		// With fewer than 4 bytes the length field is incomplete, so no length is reported.
		if (data.size() < 4) {
			return Optional.empty();
		}

		int dataLength = ((data.get(2) & 0xFF) << 8);
		dataLength += (data.get(3) & 0xFF);
		
		// Adds the 4 header bytes: length bytes 0x00, 0x10 give a 20-byte frame.
		return Optional.of(dataLength+4);
	}

	@Override
	public Optional<InternalMessage> getMessage(List<Byte> data, int length) {
		
		// The frame keeps its 'N' header, which checkErrorOrThrow detects and skips.
		final byte[] messageData = ArrayUtil.toPrimitiveByteArray(data.subList(0, length));
		
		return Optional.of(new KeychangerMessage(messageData, false));
	}
	
}
