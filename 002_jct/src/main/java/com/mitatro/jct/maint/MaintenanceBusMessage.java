/*
 * Wraps a payload for the maintenance bus: the constructor copies the bytes, and toByteArray
 * returns them behind a four-byte header made of the ASCII characters N and T followed by the
 * payload length.
 */
package com.mitatro.jct.maint;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;

public class MaintenanceBusMessage implements InternalMessage {

	private static final int HEADER_LENGTH = 4;

	private byte[] data = null;

	/**
	 * @param data - the message payload, copied
	 */
	public MaintenanceBusMessage(byte[] data)
	 {
		// Copying keeps later changes to the caller's array out of the message; a null array
		// throws NullPointerException here.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}
	
	
	@Override
	public byte[] toByteArray() throws JctProtocolException, JctResourceException {
		//length of the payload message + length of header
		int overallSize = data.length + HEADER_LENGTH;
		
		byte[] returnData = new byte[overallSize];

		fillInHeader(data.length, returnData);
		System.arraycopy(data, 0 , returnData, HEADER_LENGTH, data.length);


		return returnData;
	}
	
	private void fillInHeader(int dataLoadLength,byte[] returnData){
		
		returnData[0]='N';
		returnData[1]='T';
		// The length is stored big-endian in two bytes, e.g. 300 becomes 0x01 then 0x2C; bits
		// above 16 are dropped.
		returnData[2]=(byte)((dataLoadLength>>8)&0xFF);
		returnData[3]=(byte)((dataLoadLength)&0xFF);
		
	}
	
}
