/*
 * Immutable record of one object's PDO setup: its dictionary address, its byte Length, and type,
 * inhibit-time and event-timer numbers. All values are stored exactly as passed to the constructor
 * and returned unchanged by the getters.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.enums.Length;

public class PdoObjectConfiguration {

	private final OdAddress odAddress;

	private final Length length;

	private final int type;

	private final int inhibitTime;

	private final int eventTimer;

	public PdoObjectConfiguration(OdAddress odAddress, Length length, int type, int inhibitTime, int eventTimer) {
		this.odAddress = odAddress;
		this.length = length;
		this.type = type;
		this.inhibitTime = inhibitTime;
		this.eventTimer = eventTimer;
	}

	public OdAddress getOdAddress() {
		return this.odAddress;
	}

	public Length getLength() {
		return this.length;
	}

	public int getType() {
		return this.type;
	}

	public int getInhibitTime() {
		return this.inhibitTime;
	}

	public int getEventTimer() {
		return this.eventTimer;
	}

}
