package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.resources.ResourceExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to run executables with administrator rights. It uses the external program elevate.exe .
 */
public class RunAsAdmin {

	private final Log log = LogFactory.getLog(getClass());
	private static final String WITH_ARGUMENTS = " with arguments ";

	/**
	 * @param programPath Path to the program that should be run with admin rights.
	 * @param arguments Arguments which should be passed to the executed program
	 * @throws JctResourceException thrown when elevate.exe cannot be extracted
	 * @throws JctProtocolException thrown when the elevation process was not successful
	 */
	public void run(String programPath, String... arguments) throws JctResourceException, JctProtocolException {
		// Extracts elevate.exe first, so an extraction failure surfaces as JctResourceException
		// before any process is started.
		String pathToElevate = getPathToElevate().getAbsolutePath();

        Process process = null;
        try {
			log.info("Trying to start " + programPath + WITH_ARGUMENTS + ArrayUtil.toString(arguments) + " with admin rights.");
			List<String> commands = new ArrayList<>();
			commands.add(pathToElevate);
			// Order matters: elevate path, its -wait option, then the target program and its
			// arguments. Each is a separate array element, so arguments containing spaces are not
			// split again.
			commands.add("-wait");
			commands.add(programPath);
			for(String arg : arguments) {
				commands.add(arg);
			}
            // An IOException while starting the process is rethrown as JctProtocolException.
            process = Runtime.getRuntime().exec(commands.toArray(new String[0]));
        } catch (IOException e) {
			throw new JctProtocolException("Exception while executing " + programPath + WITH_ARGUMENTS + ArrayUtil.toString(arguments), e);
        }

        // Both streams are decoded as US-ASCII, so non-ASCII bytes appear as replacement
        // characters in the log.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.US_ASCII));
		try {
			// Log outputs
			String line;
			// Standard output is read to its end before standard error is read. Output lines are
			// logged at info and error lines at error.
			while ((line = stdInput.readLine()) != null) {
				log.info(line);
			}
			while ((line = stdError.readLine()) != null) {
				log.error(line);
			}
            process.waitFor();
        } catch (InterruptedException | IOException e) {
            // The interrupt flag is set again for both exception types, including IOException.
            Thread.currentThread().interrupt();
            throw new JctProtocolException(e.getMessage(), e);
		} finally {
            // Both readers are closed whether or not reading succeeded.
            IOUtils.closeQuietly(stdInput);
            IOUtils.closeQuietly(stdError);
        }

        // exitValue is read only after waitFor has returned. Any nonzero value is reported as
        // JctProtocolException.
        int exitValue = process.exitValue();
        log.debug("exitValue=" + process.exitValue());
        if (exitValue != 0) {
			throw new JctProtocolException("Exception while executing " + programPath + WITH_ARGUMENTS + ArrayUtil.toString(arguments) + ". Exit value: " + exitValue);
        }
	}

	private File getPathToElevate() throws JctResourceException {
		ResourceExtractor resourceExtractor = new ResourceExtractor(RunAsAdmin.class);
		return resourceExtractor.copyResourceToFile("elevate.exe");
	}
}
