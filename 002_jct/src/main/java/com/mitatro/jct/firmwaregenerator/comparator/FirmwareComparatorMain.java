/*
 * Entry point of the firmware comparator. It parses the arguments, ends the process when help was
 * shown, compares the two firmware file structures, and prints any differences to standard error
 * before failing with JctResourceException.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.IOException;
import java.util.Optional;

public class FirmwareComparatorMain {

    public static void main(String[] args) throws JctResourceException, JctProtocolException, IOException {

		Optional<ComparatorOptions> optArgOpts = ComparatorCli.parseInputParameter(args);
		
		if (!optArgOpts.isPresent()) {
			// Printing help also ends with a non-zero exit status, so scripts see help as a
			// failure.
			System.exit(-1);
		}
		
		ComparatorOptions argumentOptions = optArgOpts.get();

		ComparatorErrors comparatorErrors = FirmwareFileComparator.compareFirmwareFileStructures(argumentOptions);
		if (comparatorErrors.hasErrors()) {
			comparatorErrors.getErrorMessages().forEach(System.err::println);
			// Throwing out of main after the messages makes the run end abnormally, so a caller
			// can detect a mismatch.
			throw new JctResourceException("The JCT Firmware File Generator has created a different firmware file than expected. Please check the output log files for more information.");
		}
    }
}
