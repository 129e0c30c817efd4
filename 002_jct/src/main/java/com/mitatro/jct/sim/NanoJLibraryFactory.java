package com.mitatro.jct.sim;

import com.mitatro.jct.exceptions.JctResourceException;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for loading NanoJ library files.
 */
public class NanoJLibraryFactory {
	private static final Log log = LogFactory.getLog(NanoJLibraryFactory.class);

	/**
	 * Loads a temporary copy of a library file and initializes the library object.
	 *
	 * @param libraryFile
	 *            The library file to load.
	 * @return A library interface object for communication with the library (function calls etc.).
	 * @throws JctResourceException
	 *             If there was a problem with the library file I/O or the library could not be loaded.
	 */
	public static NanoJProgramJnaLibrary load(File libraryFile) throws JctResourceException {
		NanoJProgramJnaLibrary lib = null;
		try {
			// The native library is loaded from the copy's path, never from libraryFile itself.
			File copyFile = CopyUtils.createTemporaryCopy(libraryFile);
			log.debug("Loading from: " + copyFile.getAbsolutePath());
			lib = Native.loadLibrary(copyFile.getAbsolutePath(), NanoJProgramJnaLibrary.class);
		} catch (IOException e) {
			throw new JctResourceException("IOException", e);
		} catch (UnsatisfiedLinkError e) {
			// The JVM's bitness, e.g. "64", goes into the message, because a library built for
			// another bitness fails here with UnsatisfiedLinkError.
			String architecture = System.getProperty("sun.arch.data.model");
			String errorMessage = String.format("Failed to load library.\n"
					+ "Check that the library is a %sbit library.\n"
					+ "You may also want to set the system properties \"jna.debug_load.jna\" "
					+ "and \"jna.debug_load\" to true for troubleshooting",
					architecture);
			throw new JctResourceException(errorMessage);
		}

		// init must run before the program is used, so the library is only returned after it.
		lib.init();

		// Cleanup starts only after a successful load; it targets every prefixed copy, and failed
		// deletions are only logged.
		CopyUtils.tryToCleanupOldTemporaryCopies();

		return lib;
	}

	private NanoJLibraryFactory() {
		throw new AssertionError("Utility class");
	}

}
