/*
 * Keeps a global list of tracers that receive communication trace messages. The static block
 * registers the log-info, log-trace and stdout tracers when their environment variable or system
 * property is enabled. addTracer and removeTracer change the list under its lock. notifyTracers
 * hands each message to every registered tracer in insertion order.
 */
package com.mitatro.jct.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationTracing {

	private static final Log log = LogFactory.getLog(CommunicationTracing.class);

	private static final List<CommunicationTracer> tracers = new ArrayList<>();
	public static final CommunicationTracer TRACER_STDOUT = s -> System.out.println("TRACER_STDOUT: " + s);
	public static final CommunicationTracer TRACER_LOG_INFO = s -> log.info("TRACER_STDOUT: " + s);
	public static final CommunicationTracer TRACER_LOG_TRACE = s -> log.trace("TRACE: " + s);

	static {
		if (EnvironmentParameters.isEnabled(EnvironmentParameters.JCT_TRACER_LOG_INFO)) {
			addTracer(TRACER_LOG_INFO);
		}
		if (EnvironmentParameters.isEnabled(EnvironmentParameters.JCT_TRACER_LOG_TRACE)) {
			addTracer(TRACER_LOG_TRACE);
		}
		if (EnvironmentParameters.isEnabled(EnvironmentParameters.JCT_TRACER_STDOUT)) {
			addTracer(TRACER_STDOUT);
		}
	}

	public static void addTracer(CommunicationTracer tracer) {
		synchronized (tracers) {
			// Duplicates, judged by equals, are ignored, so a tracer is called once per message.
			if (!tracers.contains(tracer)) {
				tracers.add(tracer);
			}
		}
	}

	public static void removeTracer(CommunicationTracer tracer) {
		synchronized (tracers) {
			if (tracers.contains(tracer)) {
				tracers.remove(tracer);
			}
		}
	}

	public static void removeAll() {
		synchronized (tracers) {
			tracers.clear();
		}
	}

	public static void notifyTracers(final String message) {
		// Iterates a copy made under the lock, so tracers may be added or removed during
		// notification. A tracer that throws is logged without stopping the rest.
		for (CommunicationTracer tracer : getTracers()) {
			try {
				tracer.accept(message);
			} catch (Throwable t) {
				log.error(String.format("Exception while notifying tracer %s: %s", tracer, t.toString()), t);
			}
		}
	}

	public static List<CommunicationTracer> getTracers() {
		synchronized (tracers) {
			return new ArrayList<>(tracers);
		}
	}

	private CommunicationTracing() {
		throw new AssertionError("Utility class");
	}
}
