package com.mitatro.jct.spi;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Arrays;

/**
 * One frame to or from a COM2SPI converter: a 4-byte header and the payload. Header byte 0 is the
 * info byte (what the payload is), byte 1 the expected answer length in 16-byte units (0 when not
 * set), bytes 2 and 3 the payload length, high byte first (see {@link SpiUtil}).
 */
public class Com2SpiMessage {

	private static final int HEADER_LENGTH = 4;
	private static final int ANSWER_LENGTH_UNIT = 16;

	private InfoByte infoByte = new InfoByte(0);
	private int expectedAnswerLength;
	private byte[] data = new byte[0];

	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	public void setData(byte[] data) {
		this.data = Arrays.copyOf(data, data.length);
	}

	public void setInfoByte(InfoByte infoByte) {
		this.infoByte = infoByte;
	}

	public void setExpectedAnswerLength(int expectedAnswerLength) {
		this.expectedAnswerLength = expectedAnswerLength;
	}

	public byte[] asByteArray() {
		byte[] frame = new byte[HEADER_LENGTH + data.length];
		frame[0] = (byte) infoByte.getValue();
		frame[1] = (byte) Math.min(0xFF, (expectedAnswerLength + ANSWER_LENGTH_UNIT - 1) / ANSWER_LENGTH_UNIT);
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
		return frame;
	}

	public static Com2SpiMessage fromBytes(byte[] frame) throws JctProtocolException {
		if (frame == null || frame.length < HEADER_LENGTH) {
			throw new JctProtocolException("A COM2SPI frame needs at least " + HEADER_LENGTH + " bytes.");
		}
		int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
		if (frame.length != HEADER_LENGTH + length) {
			throw new JctProtocolException("The COM2SPI frame announces " + length + " payload bytes but has "
					+ (frame.length - HEADER_LENGTH) + ".");
		}
		Com2SpiMessage message = new Com2SpiMessage();
		message.setInfoByte(new InfoByte(frame[0] & 0xFF));
		message.setExpectedAnswerLength((frame[1] & 0xFF) * ANSWER_LENGTH_UNIT);
		message.setData(Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length));
		return message;
	}
}
