/*
 * Loads the simulator library by copying the given file to a temporary location and binding JNA to
 * the copy. It then wraps that binding in Native.synchronizedLibrary and SimApiExtended. Cleanup
 * of older temporary copies runs only after a load succeeds, since both failure paths throw first.
 */
package com.mitatro.jct.sim;

import com.mitatro.jct.exceptions.JctResourceException;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimApiFactory {

    private static final Log log = LogFactory.getLog(SimApiFactory.class);

    private SimApiFactory() {
        // Throws so that even reflective instantiation fails.
        throw new AssertionError("Utility class");
    }

    public static SimApiExtended load(File libraryFile) throws JctResourceException {

        SimApiJnaLibrary rawSimApi = null;
        try {
            File copyFile = CopyUtils.createTemporaryCopy(libraryFile);
            log.debug("Loading from: " + copyFile.getAbsolutePath());
            rawSimApi = Native.loadLibrary(copyFile.getAbsolutePath(), SimApiJnaLibrary.class);
        } catch (IOException e) {
            throw new JctResourceException("IOException", e);
        } catch (UnsatisfiedLinkError e) {
            String architecture = System.getProperty("os.arch");

            // The message names the original file rather than the copy, together with the JVM's
            // os.arch value for comparison.
            String errorMessage = String.format("Failed to load library at \"%s\".%nCheck that the library is a valid library for the current architecture (%s)%n"
                    + "You may also want to set the system properties \"jna.debug_load.jna\" and \"jna.debug_load\" to true for troubleshooting", libraryFile.getAbsolutePath(),
                    architecture);
            throw new JctResourceException(errorMessage);
        }
        CopyUtils.tryToCleanupOldTemporaryCopies();

        // synchronizedLibrary serializes every call on the binding, adding a library-wide lock
        // beneath SimApiExtended's own.
        return new SimApiExtended((SimApiJnaLibrary) Native.synchronizedLibrary(rawSimApi));
    }

}
