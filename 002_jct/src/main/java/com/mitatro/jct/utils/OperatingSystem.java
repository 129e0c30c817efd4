package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctUncheckedException;

/**
 * Helper class to allow checking for and reacting to the current OS.
 */
public class OperatingSystem {

	/**
	 * Check whether the OS is Windows and throw JctUncheckedException upon failure.
	 */
	public static void checkWindowsOrThrow() {
		// The exception message carries the actual os.name so the wrong platform is visible.
		if (!isWindows()) {
			throw new JctUncheckedException("OS is not Windows: " + getOsName());
		}
	}

	/**
	 * Check whether the OS is Mac and throw JctUncheckedException upon failure.
	 */
	public static void checkMacOsOrThrow() {
		if (!isMacOs()) {
			throw new JctUncheckedException("OS is not MacOS: " + getOsName());
		}
	}

	/**
	 * @return true if the OS is Windows, false else.
	 */
	public static boolean isWindows() {
		// Matches case-insensitively anywhere in os.name.
		return getOsNameLowerCase().contains("windows");
	}

	/**
	 * @return true if the OS is Mac, false else.
	 */
	public static boolean isMacOs() {
		// Any os.name containing "mac", in any case, counts as MacOS.
		return getOsNameLowerCase().contains("mac");
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	private static String getOsNameLowerCase() {
		return getOsName().toLowerCase();
	}

	/**
	 * @return "win32" or "win64", throws RuntimeException if the OS is unknown.
	 */
	public static String getArch() {
		// Unlike isWindows, this checks only for "win". Only the 32-bit x86 names and "amd64" are
		// mapped. Any other architecture, or a non-Windows OS, throws RuntimeException.
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		if (osName.toLowerCase().contains("win")) {
			if (
					"i386".equals(osArch)
							|| "i686".equals(osArch)
							|| "x86".equals(osArch)) {
				return "win32";
			} else if ("amd64".equals(osArch)) {
				return "win64";
			} else {
				String message = "Unknown architecture: " + osArch;
				throw new RuntimeException(message);
			}
		} else {
			String message = "Unknown OS name: " + osName;
			throw new RuntimeException(message);
		}
	}

	private OperatingSystem() { throw new AssertionError("Utility class"); }
}
