/*
 * Read-only snapshot of a requested sampling configuration. Period, start trigger and channel list
 * are taken once, at construction. The channels arrive as a new list sorted by index and then
 * subindex, so later edits to the request do not change this snapshot.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;

import java.util.Collections;
import java.util.List;

class ConfigurationCommonActive {
	private List<OdAddress> channels;
	private long periodMs;
	private Trigger startTrigger;

	public ConfigurationCommonActive(ConfigurationCommonRequested requested) {
		this.periodMs = requested.getPeriodMs();
		this.startTrigger = requested.getStartTrigger();
		this.channels = Collections.unmodifiableList(requested.getSortedChannels());
	}

	public long getPeriodMs() {
		return periodMs;
	}


	public Trigger getStartTrigger() {
		return startTrigger;
	}
	public List<OdAddress> getChannels() {
		return channels;
	}

}
