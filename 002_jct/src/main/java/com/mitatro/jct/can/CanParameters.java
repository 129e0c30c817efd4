package com.mitatro.jct.can;

import java.util.Objects;

/**
 * Settings of a CAN adapter's line. Equal bit rates can share an open adapter.
 */
public class CanParameters {
	private final Bitrate bitrate;

	public CanParameters(Bitrate bitrate) {
		this.bitrate = bitrate;
	}

	public Bitrate getBitrate() {
		return bitrate;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(bitrate);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CanParameters && bitrate == ((CanParameters) obj).bitrate;
	}

	@Override
	public String toString() {
		return "CanParameters [bitrate=" + bitrate + "]";
	}
}
