package com.mitatro.jct.utils;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that helps getting values from Environment variables.
 */
public class EnvironmentVariables {
	private static final Log log = LogFactory.getLog(EnvironmentVariables.class);


    /**
     * Try to parse the value of an environment variable to a long value. If it fails (variable not defined or not
     * understandable), it returns defaultValue.
     * @param name The name of the environment variable. Note: on some systems the names may be case insensitive.
     * @param defaultValue This value will be returned when of any problems occur related to when looking for the
     *                     environment variable
     * @return The parsed value of the environment variable or defaultValue
     */
	public static long getLong(String name, long defaultValue) {
        // Looks up through envSupplier, so a replaced supplier takes effect on the next call. A
        // null result means the variable is not defined.
        String valueAsString = envSupplier.get().get(name);
        if(valueAsString != null) {
            try {
				// Long.parseLong accepts an optional sign but no surrounding whitespace, so a
				// value like " 5" falls back to defaultValue.
				return Long.parseLong(valueAsString);
            } catch (NumberFormatException e) {
                log.error(String.format("Failed to parse value of \"%s\" (\"%s\") as long", name, valueAsString), e);
                return defaultValue;
            }
        }
        else {
            return defaultValue;
        }
    }

	/**
	 * Follows the same rules as getLong. A value outside the int range also fails to parse and
	 * yields defaultValue.
	 */
	public static int getInt(String name, int defaultValue) {
		String valueAsString = envSupplier.get().get(name);
		if(valueAsString != null) {
			try {
				return Integer.parseInt(valueAsString);
			} catch (NumberFormatException e) {
				log.error(String.format("Failed to parse value of \"%s\" (\"%s\") as integer", name, valueAsString), e);
				return defaultValue;
			}
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Defaults to the real process environment. get() is called on every lookup, so no map is
	 * cached here.
	 */
	private static Supplier<Map<String, String>> envSupplier = System::getenv;

	public static Supplier<Map<String, String>> getEnvSupplier() {
		return envSupplier;
	}

	/**
	 * Replaces the source used by all later getLong and getInt calls in this class.
	 */
	public static void setEnvSupplier(Supplier<Map<String, String>> envSupplier) {
		EnvironmentVariables.envSupplier = envSupplier;
	}

    private EnvironmentVariables() { throw new AssertionError("Utility class"); }
}
