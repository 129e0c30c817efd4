/*
 * Holds one sampled value together with the OD address it came from and two timestamps. The raw
 * timestamp and the value are fixed at construction. The relative timestamp stays 0, and toString
 * shows it as 0, until setRelativeTimestamp is called.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;

public class Sample {
	private long rawTimestamp; // unmodified timestamp
	private long relativeTimestamp; // time of this sample relative to the sampling timereference
	private final long value;
	private final OdAddress address;

	public Sample(long rawTimestamp, long value, OdAddress address) {
		this.rawTimestamp = rawTimestamp;
		this.value = value;
		this.address = address;
	}

	public long getRawTimestamp() {
		return rawTimestamp;
	}


	public long getValue() {
		return value;
	}

	public OdAddress getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "Sample [rawTimestamp=" + rawTimestamp + ", relativeTimestamp=" + relativeTimestamp + ", value=" + value
				+ ", address=" + address + "]";
	}

	public long getRelativeTimestamp() {
		return relativeTimestamp;
	}

	public void setRelativeTimestamp(long relativeTimestamp) {
		this.relativeTimestamp = relativeTimestamp;
	}


}
