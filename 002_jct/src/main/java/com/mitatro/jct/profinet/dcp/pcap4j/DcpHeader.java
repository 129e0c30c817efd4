/*
 * Parses and serializes a DCP header for pcap4j: a fixed 12-byte part (frame id, service id,
 * transaction number, response timeout, data length) followed by a list of option blocks. The
 * raw-data constructor walks the blocks and turns them into DcpOption objects. The builder
 * constructor takes its fields as given, including dataLength, which is not recomputed from the
 * options. getRawFields and length() both treat each block as type, length, block info, data and
 * one pad byte when the block length is odd, so they must stay in step with the parser.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import com.mitatro.jct.profinet.dcp.DcpHelper;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pcap4j.packet.AbstractPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;

public class DcpHeader extends AbstractPacket.AbstractHeader {

	private static final int FRAME_ID_SIZE = 2;
	private static final int SERVICE_ID_SIZE = 2;
	private static final int XID_SIZE = 4;
	private static final int TIMEOUT_SIZE = 2;
	private static final int DATALENGH_SIZE = 2;
	private static final int OPTIONS_SIZE = 2;
	private static final int BLOCK_LENGTH_SIZE = 2;
	private static final int BLOCK_INFO_LENGTH = 2;

	/**
	 * DCP_HEADER_SIZE is 2+2+4+2+2 = 12, the fixed part before the first block, and OPTIONS_OFFSET
	 * equals it.
	 */
	private static final int DCP_HEADER_SIZE = FRAME_ID_SIZE + SERVICE_ID_SIZE + XID_SIZE + TIMEOUT_SIZE + DATALENGH_SIZE;

	private static final int FRAME_ID_OFFSET = 0;
	private static final int SERVICE_ID_OFFEST = FRAME_ID_OFFSET + FRAME_ID_SIZE;
	private static final int XID_OFFSET = SERVICE_ID_OFFEST + SERVICE_ID_SIZE;
	private static final int TIMEOUT_OFFSET = XID_OFFSET + XID_SIZE;
	private static final int DATALENGH_OFFSET = TIMEOUT_OFFSET + TIMEOUT_SIZE;
	private static final int OPTIONS_OFFSET = DATALENGH_OFFSET + DATALENGH_SIZE;

	private static final long serialVersionUID = -6140622925441808510L;

	private FrameId frameId;
	private ServiceId serviceId;
	private int transactionNumber;
	private int respondsTimeout;
	private int dataLength;
	private List<DcpOption> options;

	/**
	 * offset is where the DCP header starts in rawData, and length is the number of bytes from
	 * there that belong to it. Every bounds check compares against length, not rawData.length.
	 */
	DcpHeader(final byte[] rawData, final int offset, final int length) throws IllegalRawDataException {
		if (length < DCP_HEADER_SIZE) {
			final StringBuilder sb = new StringBuilder();
			sb.append("The data is too short to build an Ethernet header(")
			.append(DCP_HEADER_SIZE)
			.append(" bytes). data: ")
			.append(ByteArrays.toHexString(rawData, " "))
			.append(", offset: ")
			.append(offset)
			.append(", length: ")
			.append(length);
			throw new IllegalRawDataException(sb.toString());
		}
		this.frameId = FrameId.getInstance(ByteArrays.getShort(rawData, 0 + offset));
		this.serviceId = ServiceId.getInstance(ByteArrays.getShort(rawData, 2 + offset));
		this.transactionNumber = ByteArrays.getInt(rawData, 4 + offset);
		this.respondsTimeout = ByteArrays.getShort(rawData, 8 + offset);
		// getShort yields a signed short, so a timeout or data length above 0x7FFF becomes
		// negative; a negative data length is rejected just below.
		this.dataLength = ByteArrays.getShort(rawData, 10 + offset);
		this.options = new ArrayList<>();
		int currentOffsetInHeader = 12;
		// maxLength is the offset where the blocks end; for example, a dataLength of 20 gives 32,
		// and the block loop runs until the offset reaches it.
		final int maxLength = this.dataLength + DCP_HEADER_SIZE;
		if ((this.dataLength < 0) || (maxLength > length)) {
			throw new IllegalRawDataException("Invalid DCP data length: " + this.dataLength + ", available: " + (length - DCP_HEADER_SIZE));
		}
		while (currentOffsetInHeader < maxLength) {
			// Each block needs at least 6 bytes (type, length and block info) before its length
			// field can be read and checked.
			if ((currentOffsetInHeader + OPTIONS_SIZE + BLOCK_LENGTH_SIZE + BLOCK_INFO_LENGTH) > length) {
				throw new IllegalRawDataException("The data is too short to build a DCP block at offset " + currentOffsetInHeader);
			}
			final Short optionTypeValue = ByteArrays.getShort(rawData, currentOffsetInHeader + offset);
			final DcpOptionType type = DcpOptionType.getInstance(optionTypeValue);
			// Length
			final int blockLength = ByteArrays.getShort(rawData, currentOffsetInHeader + offset + 2);
			// A block length must be 0 or at least 2, since it counts the block info, and the
			// block must fit inside length.
			if ((blockLength < 0)
					|| ((blockLength != 0) && (blockLength < BLOCK_INFO_LENGTH))
					|| ((currentOffsetInHeader + OPTIONS_SIZE + BLOCK_LENGTH_SIZE + blockLength) > length)) {
				throw new IllegalRawDataException("Invalid DCP block length: " + blockLength + " at offset " + currentOffsetInHeader);
			}
			// Block Info
			final BlockInfo blockInfo = BlockInfo.getInstance(ByteArrays.getShort(rawData, currentOffsetInHeader + offset + 2 + 2));
			// Data (the block length includes the block info)
			byte[] blockData = null;
			// The block data excludes the 2-byte block info. For example, at offset 12 with block
			// length 5, the copy takes bytes 18 to 21, which is three bytes. A zero length gives
			// empty data, and the block info read above then lies outside the block.
			if (blockLength == 0) {
				blockData = new byte[0];
			} else {
				blockData = Arrays.copyOfRange(rawData,
						currentOffsetInHeader + offset + BLOCK_LENGTH_SIZE + BLOCK_INFO_LENGTH + OPTIONS_SIZE,
						currentOffsetInHeader
								+ offset
								+ BLOCK_LENGTH_SIZE
								+ OPTIONS_SIZE
								+ blockLength);
			}
			final DcpOption newOne = new DcpOption(type, blockLength, blockInfo, blockData);
			this.options.add(newOne);
			// Advances past the type, the length field and the block. Because the header starts at
			// the even offset 12, an odd block length leaves an odd offset, which is bumped past
			// the pad byte; for example, 12 + 4 + 5 = 21 becomes 22.
			currentOffsetInHeader += newOne.blockLength() + BLOCK_LENGTH_SIZE + OPTIONS_SIZE;
			if (DcpHelper.isOdd(currentOffsetInHeader)) {
				currentOffsetInHeader++;
			}
		}
	}

	/**
	 * Copies the builder's values as they are; the options list is shared by reference, not
	 * copied.
	 */
	DcpHeader(final DcpPacket.Builder builder) {
		this.frameId = builder.frameId;
		this.serviceId = builder.serviceId;
		this.transactionNumber = builder.transactionNumber;
		this.respondsTimeout = builder.respondsTimeout;
		this.dataLength = builder.dataLength;
		this.options = builder.options;
	}

	public ServiceId getServiceId() {
		return this.serviceId;
	}

	public int getTransactionNumber() {
		return this.transactionNumber;
	}

	public int getRespondsTimeout() {
		return this.respondsTimeout;
	}

	public int getDataLength() {
		return this.dataLength;
	}

	public FrameId getFrameId() {
		return frameId;
	}

	/**
	 * Returns the internal list itself, so changing it changes this header's serialized bytes and
	 * its length().
	 */
	public List<DcpOption> getOption() {
		return this.options;

	}

	/**
	 * The field order here is the wire order. A zero-length block gets no block info bytes, and an
	 * odd block length gets one zero pad byte, mirroring the parser.
	 */
	@Override
	protected List<byte[]> getRawFields() {
		final List<byte[]> rawFields = new ArrayList<>();
		rawFields.add(ByteArrays.toByteArray(this.frameId.value(), FRAME_ID_SIZE, ByteOrder.LITTLE_ENDIAN));
		final byte[] serviceIdByte = ByteArrays.toByteArray(this.serviceId.value(), SERVICE_ID_SIZE, ByteOrder.LITTLE_ENDIAN);
		rawFields.add(serviceIdByte);
		rawFields.add(ByteArrays.toByteArray(this.transactionNumber));
		rawFields.add(ByteArrays.toByteArray(this.respondsTimeout, TIMEOUT_SIZE, ByteOrder.LITTLE_ENDIAN));
		rawFields.add(ByteArrays.toByteArray(this.dataLength, DATALENGH_SIZE, ByteOrder.LITTLE_ENDIAN));
		for (final DcpOption o : this.options) {
			rawFields.add(ByteArrays.toByteArray(o.getOption().value(), OPTIONS_SIZE, ByteOrder.LITTLE_ENDIAN));
			rawFields.add(ByteArrays.toByteArray(o.blockLength(), BLOCK_LENGTH_SIZE, ByteOrder.LITTLE_ENDIAN));
			if (o.blockLength() != 0) {
				rawFields.add(ByteArrays.toByteArray(o.blockInfo().value(), BLOCK_INFO_LENGTH, ByteOrder.LITTLE_ENDIAN));
			}
			rawFields.add(o.getRawData());
			if (DcpHelper.isOdd(o.blockLength())) {
				rawFields.add(new byte[] { 0 });
			}
		}
		return rawFields;
	}

	@Override
	public int length() {
		int optLength = 0;
		for (final DcpOption o : this.options) {
			if (DcpHelper.isOdd(o.blockLength())) {
				optLength++;
			}
			optLength += o.blockLength() + BLOCK_LENGTH_SIZE + OPTIONS_SIZE;
		}
		return 12 + optLength;
	}

	@Override
	protected String buildString() {
		final StringBuilder sb = new StringBuilder();
		final String ls = System.getProperty("line.separator");
		sb.append("[Dcp Tag header (").append(this.length()).append(" bytes)]").append(ls);
		sb.append("  FrameId: ").append(this.frameId).append(ls);
		sb.append("  ServiceId: ").append(this.serviceId).append(ls);
		sb.append("  transactionNumber: ").append(this.transactionNumber).append(ls);
		sb.append("  respondsTimeout: ").append(this.respondsTimeout).append(ls);
		sb.append("  dataLength: ").append(this.dataLength).append(ls);
		sb.append(ls).append("  Options: ");
		for (final DcpOption opt : this.options) {
			sb.append(ls);
			sb.append("    ").append("Option Name: ").append(opt.getOption()).append(ls);
			sb.append("    ").append("BlockLength: ").append(opt.blockLength()).append(ls);
			sb.append("    ").append("BlockInfo: ").append(opt.blockInfo()).append(ls);
			if (opt.getRawData().length != 0) {
				sb.append("    ").append("Data: ").append(opt.getRawDataAsHexString()).append("      ").append(opt.getBytesAsString()).append(ls);
			}
			// Reports the same pad byte that getRawFields writes for an odd block length.
			if ((opt.blockLength() % 2) != 0) {
				sb.append("    ").append("Padding Byte: 1").append(ls);
			}

		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = (prime * result) + this.dataLength;
		result = (prime * result) + ((this.frameId == null) ? 0 : this.frameId.hashCode());
		result = (prime * result) + ((this.options == null) ? 0 : this.options.hashCode());
		result = (prime * result) + this.respondsTimeout;
		result = (prime * result) + ((this.serviceId == null) ? 0 : this.serviceId.hashCode());
		result = (prime * result) + this.transactionNumber;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final DcpHeader other = (DcpHeader) obj;
		if (this.dataLength != other.dataLength) {
			return false;
		}
		if (this.frameId == null) {
			if (other.frameId != null) {
				return false;
			}
		} else if (!this.frameId.equals(other.frameId)) {
			return false;
		}
		if (this.options == null) {
			if (other.options != null) {
				return false;
			}
		} else if (!this.options.equals(other.options)) {
			return false;
		}
		if (this.respondsTimeout != other.respondsTimeout) {
			return false;
		}
		if (this.serviceId == null) {
			if (other.serviceId != null) {
				return false;
			}
		} else if (!this.serviceId.equals(other.serviceId)) {
			return false;
		}
		if (this.transactionNumber != other.transactionNumber) {
			return false;
		}
		return true;
	}
}
