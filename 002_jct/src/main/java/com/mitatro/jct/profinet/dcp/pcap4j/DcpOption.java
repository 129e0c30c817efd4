/*
 * Holds one DCP option block: its type, its block info, its declared block length and a private
 * copy of its data bytes. DcpHeader reads these when it serializes, measures and prints a header.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pcap4j.util.ByteArrays;

public class DcpOption implements Serializable {

	private static final long serialVersionUID = 9031799742108308569L;
	private DcpOptionType option;
	private BlockInfo blockInfo;
	private int length;
	private byte[] rawData;

	/**
	 * length is stored as given, not derived from rawData, and DcpHeader relies on it being the
	 * data length plus 2, or 0 with empty data. A null rawData throws a NullPointerException.
	 */
	public DcpOption(final DcpOptionType option,
			final int length,
			final BlockInfo blockInfo,
			final byte[] rawData) {
		this.length = length;
		this.option = option;
		this.rawData = Arrays.copyOf(rawData, rawData.length);
		this.blockInfo = blockInfo;
	}

	public void setLength(final int length) {
		this.length = length;

	}

	public void setOption(final DcpOptionType option) {
		this.option = option;

	}

	public void setRawData(final byte[] rawData) {
		this.rawData = Arrays.copyOf(rawData, rawData.length);
	}

	public BlockInfo blockInfo() {
		return this.blockInfo;
	}

	public void setBlockInfo(final BlockInfo blockInfo) {
		this.blockInfo = blockInfo;

	}

	public DcpOptionType getOption() {
		return this.option;
	}

	public int blockLength() {
		return this.length;
	}

	/**
	 * Returns a fresh copy, so editing the result does not change the option; use setRawData for
	 * that.
	 */
	public byte[] getRawData() {
		return Arrays.copyOf(this.rawData, this.rawData.length);
	}

	public String getRawDataAsHexString() {
		return ByteArrays.toHexString(this.rawData, " ");
	}

	/**
	 * Decodes the bytes as UTF-8 for display, and invalid sequences become replacement characters.
	 */
	public String getBytesAsString() {
		return new String(this.rawData, StandardCharsets.UTF_8);
	}
}
