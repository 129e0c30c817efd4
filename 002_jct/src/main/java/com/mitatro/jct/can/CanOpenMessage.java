/*
 * Mutable holder for one CAN frame: identifier, flags, timestamp, a declared length and a payload
 * array, all read and written through plain getters and setters. The payload array is shared by
 * reference in both directions. resetMessageData puts every field back to its initial value so one
 * object can be refilled. toString, toShortString, hashCode and equals all work on the whole
 * array, not only the first dataLength bytes.
 */
package com.mitatro.jct.can;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A CAN message which corresponds to
 * {@link com.mitatro.jct.ixxat.Ixxat.Message} and also corresponds partly to an
 * UCAN's message.
 */
public class CanOpenMessage {

	// see com.mitatro.jct.ixxat.Ixxat

	private boolean isRtrMsg;
	private boolean isExtendedFrameFormat;
	private boolean isSelfSend;
	private int cobId;
	private long timeStamp;
	private byte dataLength;
	/**
	 * Starts as eight zero bytes, the largest classic CAN payload; its length is not tied to
	 * dataLength, and nothing here keeps the two in step.
	 */
	private byte[] data = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public boolean isRtrMsg() {
		return isRtrMsg;
	}

	public boolean isExtendedFrameFormat() {
		return isExtendedFrameFormat;
	}

	public boolean isSelfSend() {
		return isSelfSend;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public byte getDataLength() {
		return dataLength;
	}

	public int getCobId() {
		return cobId;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "We actually want the client of our class to work on our internal bytes")
	public byte[] getData() {
		return data;
	}

	public void setRtrMsg(boolean isRtrMsg) {
		this.isRtrMsg = isRtrMsg;
	}

	public void setExtendedFrameFormat(boolean isExtendedFramFormat) {
		this.isExtendedFrameFormat = isExtendedFramFormat;
	}

	public void setSelfSend(boolean isSelfSend) {
		this.isSelfSend = isSelfSend;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setDataLength(byte dataLength) {
		this.dataLength = dataLength;
	}

	public void setCobId(int cobId) {
		this.cobId = cobId;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "We actually want the client of our class to work on our internal bytes")
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Reset all message data to a start-state. Needed to reuse a CanOpenMessage
	 * object any where else then in IxxatAdapter. Because CanOpenMessage and
	 * IxxatAdapter.Message have different memory handling.
	 */
	public void resetMessageData() {
		isRtrMsg = false;
		isExtendedFrameFormat = false;
		isSelfSend = false;

		cobId = 0;
		timeStamp = 0;
		dataLength = 0;

		// A fresh array is allocated instead of zeroing the old one, so an array obtained earlier
		// from getData keeps its bytes and is no longer linked to this message.
		data = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Message[");
		sb.append("cobId=0x" + String.format("%X", cobId));
		sb.append(", data(hex)=");

		// Prints every byte of the array regardless of dataLength, so a message with dataLength 2
		// still shows all eight bytes.
		for (byte b : data) {
			sb.append(String.format("%02X ", b));
		}

		sb.append(", dataLength=" + dataLength);
		sb.append(", isRtrMsg=" + isRtrMsg);

		sb.append(", isExtendedFramFormat=" + isExtendedFrameFormat);
		sb.append(", isSelfSend=" + isSelfSend);
		sb.append(", timeStamp(hex)=" + String.format("%X", timeStamp));
		sb.append("]");

		return sb.toString();
	}

	public String toShortString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Message[");
		// Three hex digits, zero padded: cobId 0x81 gives "081: ".
		sb.append(String.format("%03X: ", cobId));

		for (byte b : data) {
			sb.append(String.format("%02X ", b));
		}

		sb.append(", isSelfSend=" + isSelfSend);
		sb.append("]");

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cobId;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + dataLength;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (isExtendedFrameFormat ? 1231 : 1237);
		result = prime * result + (isRtrMsg ? 1231 : 1237);
		result = prime * result + (isSelfSend ? 1231 : 1237);
		// The cast keeps only the low 32 bits of the timestamp, which is enough for a hash because
		// equal messages still hash equally.
		result = prime * result + (int) timeStamp;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CanOpenMessage)) {
			return false;
		}

		CanOpenMessage other = (CanOpenMessage) obj;
		EqualsBuilder builder = new EqualsBuilder();
		builder.append(isRtrMsg(), other.isRtrMsg());
		builder.append(isExtendedFrameFormat(), other.isExtendedFrameFormat());
		builder.append(isSelfSend(), other.isSelfSend());
		builder.append(getTimeStamp(), other.getTimeStamp());
		builder.append(getDataLength(), other.getDataLength());
		builder.append(getCobId(), other.getCobId());
		// EqualsBuilder compares arrays element by element, which matches Arrays.hashCode above,
		// so two messages with separate but equal payload arrays are equal.
		builder.append(getData(), other.getData());
		return builder.isEquals();
	}
}
