/*
 * Immutable set of three transmission parameters. Build copies them onto each concrete mapping,
 * and the uploader writes them to sub-indices 2, 3 and 5 of the PDO's configuration entry.
 */
package com.mitatro.jct.pdo;

public class PdoMappingOptions {

	private final int transmissionType;
	private final int inhibitTime;
	private final int eventTimer;

	public PdoMappingOptions(int transmissionType, int inhibitTime, int eventTimer) {
		this.transmissionType = transmissionType;
		this.inhibitTime = inhibitTime;
		this.eventTimer = eventTimer;
	}

	public int getTransmissionType() {
		return transmissionType;
	}

	public int getInhibitTime() {
		return inhibitTime;
	}

	public int getEventTimer() {
		return eventTimer;
	}

	@Override
	public String toString() {
		return "PdoMappingOptions [type=" + transmissionType + ", inhibitTime=" + inhibitTime + ", eventTimer=" + eventTimer + "]";
	}
}
