/*
 * Editable sampling configuration that a sampler later freezes into an active snapshot. It starts
 * with no channels, a 1 ms period and an immediate start trigger.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ConfigurationCommonRequested {

	public Set<OdAddress> getChannels() {
		return channels;
	}

	public void setChannels(Set<OdAddress> channels) {
		this.channels = channels;
	}

	public long getPeriodMs() {
		return periodMs;
	}

	public void setPeriodMs(long periodMs) {
		this.periodMs = periodMs;
	}

	public Trigger getStartTrigger() {
		return startTrigger;
	}

	public void setStartTrigger(Trigger startTrigger) {
		this.startTrigger = startTrigger;
	}

	/**
	 * The set is backed by a ConcurrentHashMap, so it can be iterated while channels are added or
	 * removed without ConcurrentModificationException. Adding a channel that is already present
	 * changes nothing.
	 */
	private Set<OdAddress> channels = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private long periodMs = 1;
	private Trigger startTrigger = Trigger.immediate();

	public List<OdAddress> getSortedChannels(){
		List<OdAddress> list = new ArrayList<>(channels);
		// Example: (0x6000,2), (0x2000,5), (0x6000,1) sorts to (0x2000,5), (0x6000,1), (0x6000,2).
		list.sort((a, b) -> {
			if (a.getIndex() < b.getIndex()) {
				return -1;
			} else if (a.getIndex() > b.getIndex()) {
				return 1;
			}

			// else we have the same index, comparing the subindex
			if (a.getSubIndex() < b.getSubIndex()) {
				return -1;
			} else if (a.getSubIndex() > b.getSubIndex()) {
				return 1;
			}

			return 0;
		});

		return Collections.unmodifiableList(list);
	}
}
