package com.mitatro.jct.utils;

public class EnvironmentParameters {

	public static final String JCT_TRACER_LOG_INFO = "JCT_TRACER_LOG_INFO";
	public static final String JCT_TRACER_LOG_TRACE = "JCT_TRACER_LOG_TRACE";
	public static final String JCT_TRACER_STDOUT = "JCT_TRACER_STDOUT";
	public static final String PNDS_CAN_IXXAT_SERIAL = "PNDS_CAN_IXXAT_SERIAL";
	public static final String JCT_CAN_IXXAT_SERIAL = "JCT_CAN_IXXAT_SERIAL";
	public static final String JCT_ETHERCAT_SKIP_SERVER_START = "JCT_ETHERCAT_SKIP_SERVER_START";

	/**
	 * An environment variable wins over a system property with the same name. Returns null when
	 * neither is set.
	 */
	public static String get(String name) {
		if (System.getenv(name) != null) {
			return System.getenv(name);
		} else if (System.getProperty(name) != null) {
			return System.getProperty(name);
		} else {
			return null;
		}
	}

	/**
	 * Variables that are not defined at all are treated as disabled.
	 *
	 * @param name that you want to check for
	 * @return true if the value is not null and different from "", "no" or "false" (case ignored).
	 * In case of number strings values not greater than 0 are treated as disabled, too.
	 */
	public static boolean isEnabled(String name) {
		String valueAsString = EnvironmentParameters.get(name);
		if (valueAsString == null) {
			return false;
		}
		String valueAsLowercaseString = valueAsString.toLowerCase();

		// Matching ignores case, so "FALSE" and "No" disable, but text with surrounding spaces
		// does not match.
		if ("".equals(valueAsLowercaseString)
				|| "no".equals(valueAsLowercaseString)
				|| "false".equals(valueAsLowercaseString)) {
			return false;
		}

		// Numbers enable only when greater than 0, so "0" and "-1" disable and "2" enables. Any
		// other text, such as "yes", enables.
		try {
			long value = Long.parseLong(valueAsLowercaseString);
			return value > 0L;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private EnvironmentParameters() {
		throw new AssertionError("Utility class");
	}
}
