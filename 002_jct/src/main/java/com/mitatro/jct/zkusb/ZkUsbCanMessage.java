/*
 * Carries one text command or reply for the ZK-USB-CAN adapter, converting to and from bytes as
 * UTF-8; toString returns the raw text that ZkUsbAdapter compares against expected replies.
 */
package com.mitatro.jct.zkusb;

import com.mitatro.jct.modbus.InternalMessage;

import java.nio.charset.StandardCharsets;

public class ZkUsbCanMessage implements InternalMessage {

	private String message;

	public ZkUsbCanMessage(String message){
		this.message = message;
	}

	public ZkUsbCanMessage(byte[] message){
		this.message = new String(message, StandardCharsets.UTF_8);
	}

	@Override
	public byte[] toByteArray() {
		return message.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString(){
		return message;
	}
}
