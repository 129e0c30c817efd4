/*
 * Reads the comparator's command-line arguments with Apache Commons CLI and turns them into a
 * ComparatorOptions. parseInputParameter defines the options, parses them, and then either prints
 * help and returns an empty Optional, or copies each given option into a new ComparatorOptions.
 * Parse failures are rethrown as JctUncheckedException. Options that are not given leave the
 * matching settings at their defaults.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.exceptions.JctUncheckedException;

import java.io.File;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ComparatorCli {

    /**
     * These strings serve both as the long option names on the command line and as the keys for
     * looking up their values. Only help also has a short form, "h".
     */
    private static final String CMD_HELP = "help";
    private static final String CMD_SOURCE_FILE = "sourcefile";
    private static final String CMD_OTHER_FILE = "otherfile";
    private static final String CMD_SOURCE_LOG_FILE = "sourcelogfile";
	private static final String CMD_OTHER_LOG_FILE = "otherlogfile";
	private static final String CMD_SOURCE_BL_VERSION = "sourceblversion";
	private static final String CMD_OTHER_BL_VERSION = "otherblversion";
    private static final String CMD_IGNORE_PROGRESS = "ignoreprogress";
    private static final String CMD_MASS_STORAGE = "massstorage";

    /**
     * An empty result means help was requested; callers must treat it as "do nothing further".
     */
    public static Optional<ComparatorOptions> parseInputParameter(final String[] args) {
		Options options = createOptions();

		CommandLine cmd = parseOptions(args, options);

		// Help takes precedence: when -help is present, all other arguments are ignored.
		if (cmd.hasOption(CMD_HELP)) {
			return printHelpAndReturnEmpty(options);
		} else {
			return parseCommandLineOptions(cmd);
		}
	}

	private static Options createOptions() {
		Options options = new Options();

		options.addOption("h", CMD_HELP, false, "this help");
		options.addOption(CMD_SOURCE_FILE, true, "name + directory of the source firmware file for the comparison");
		options.addOption(CMD_OTHER_FILE, true, "name + directory of the other firmware file for the comparison");
        options.addOption(CMD_SOURCE_LOG_FILE, true, "name + directory of the source log file if the files were not identical");
		options.addOption(CMD_OTHER_LOG_FILE, true, "name + directory of the other log file if the files were not identical");
		options.addOption(CMD_SOURCE_BL_VERSION, true, "the target bootloader version for which the source firmware update file was generated");
		options.addOption(CMD_OTHER_BL_VERSION, true, "the target bootloader version for which the other firmware update file was generated");
		// Both boolean options take an argument, for example "-ignoreprogress true"; a bare flag
		// does not mean true.
		options.addOption(CMD_IGNORE_PROGRESS, true, "ignores progress commands");
        options.addOption(CMD_MASS_STORAGE, true, "mass storage firmware file (e.g. bin files) or not. Default is false");

		return options;
	}

	private static CommandLine parseOptions(final String[] args, Options options) {
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (MissingOptionException e) {
			// A missing-option message is passed on alone, as it already names the option; other
			// parse errors keep their cause.
			throw new JctUncheckedException(e.getMessage());
		} catch (ParseException e) {
			throw new JctUncheckedException("The parsing of the options failed", e);
		}

		return cmd;
	}

	private static Optional<ComparatorOptions> printHelpAndReturnEmpty(Options options) {
		// print help
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar firmwareGenenerator ", options);
		return Optional.empty();
	}

	/**
	 * No option is required here; an absent source or other firmware file leaves that setting null
	 * in ComparatorOptions.
	 */
	private static Optional<ComparatorOptions> parseCommandLineOptions(CommandLine commandLine) {
		ComparatorOptions argumentOptions = new ComparatorOptions();

		if (commandLine.hasOption(CMD_SOURCE_FILE)) {
			argumentOptions.setBaseFirmwareFile(new File(commandLine.getOptionValue(CMD_SOURCE_FILE)));
		}

		if (commandLine.hasOption(CMD_OTHER_FILE)) {
			argumentOptions.setOtherFirmwareFile(new File(commandLine.getOptionValue(CMD_OTHER_FILE)));
		}

        if (commandLine.hasOption(CMD_SOURCE_LOG_FILE)) {
			argumentOptions.setReportCsvBaseFile(new File(commandLine.getOptionValue(CMD_SOURCE_LOG_FILE)));
		}

		if (commandLine.hasOption(CMD_OTHER_LOG_FILE)) {
			argumentOptions.setReportCsvOtherFile(new File(commandLine.getOptionValue(CMD_OTHER_LOG_FILE)));
		}

        Optional<Boolean> ignoreProgressOptional = getBooleanOption(commandLine, CMD_IGNORE_PROGRESS);
        if (ignoreProgressOptional.isPresent()) {
			argumentOptions.setIgnoreProgressCommands(ignoreProgressOptional.get().booleanValue());
        }

        // Mass storage files have no header, so the header is included unless -massstorage is true.
        Optional<Boolean> massStorageOptional = getBooleanOption(commandLine, CMD_MASS_STORAGE);
        // Absent means not mass storage, so the header is included; "-massstorage true" sets
        // headerIncluded to false.
        argumentOptions.setHeaderIncluded(!massStorageOptional.orElse(false).booleanValue());

        return Optional.of(argumentOptions);
    }

	private static Optional<Boolean> getBooleanOption(CommandLine commandLine, String option) {
		if (!commandLine.hasOption(option)) {
			return Optional.empty();
		}

		// Boolean.valueOf is true only for "true", ignoring case. Any other text, such as "yes" or
		// "1", gives false rather than an error.
		Boolean value = Boolean.valueOf(commandLine.getOptionValue(option));

		if (value == null) {
			throw new JctUncheckedException(
					"The option " + commandLine.getOptionValue(option) + "can't be converted to a boolean.");
		}

		return Optional.of(value);
	}

    /**
     * Throwing here stops instances even when the private constructor is reached by reflection.
     */
    private ComparatorCli() {
        throw new AssertionError("Utility class");
    }
}
