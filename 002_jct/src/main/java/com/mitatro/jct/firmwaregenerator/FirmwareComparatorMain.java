/*
 * Command-line entry point that turns the arguments into an ArgumentOptionsComparator, builds a
 * FirmwareFileComparator from it, and throws when the two firmware files do not match. Parsing
 * runs in two stages: commons-cli first turns the arguments into a CommandLine, then each option
 * that is present is converted and stored. A reported missing option, a help request, or a value
 * that fails conversion yields an empty Optional, and main turns that into exit code -1. The
 * source options map to the comparator's old build and the other options to its new build.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class FirmwareComparatorMain {

    /**
     * Option names; each is also the key given to hasOption and getOptionValue, so renaming one
     * changes the accepted command-line syntax.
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
     * Runs one comparison and signals a mismatch by exception, so a failing comparison ends the
     * program abnormally rather than returning normally.
     */
    public static void main(String[] args) throws JctResourceException,
            JctProtocolException, IOException {

        Optional<ArgumentOptionsComparator> optArgOpts = parseInputParameter(args);

        if (!optArgOpts.isPresent()) {
            // System.exit ends the JVM here, so the get() below is never reached with an empty
            // Optional.
            System.exit(-1);
        }

        ArgumentOptionsComparator argumentOptions = optArgOpts.get();

        // Mass storage files carry no header, so the flag is negated into the comparator's header
        // argument; with massstorage absent, headers are expected.
        FirmwareFileComparator comparator = new FirmwareFileComparator(
                argumentOptions.getSourceFile(), argumentOptions.getOtherFile(),
                argumentOptions.getSourceLogFile(), argumentOptions.getOtherLogFile(),
                argumentOptions.getSourceBlVersion(), argumentOptions.getOtherBlVersion(), !argumentOptions.isMassStorage(),
                argumentOptions.isIgnoreProgress());
        // By the time this throws, the comparator has already written the commands found only in
        // each file to the two log files.
        if (!comparator.compareFirmwareFileStructures()) {
            throw new JctResourceException(
                    "The JCT Firmware File Generator has created a different firmware file than expected. "
                            + "Please check the output log files for more information.");
        }
    }

    /**
     * Returns empty after printing either the parser's message or the help text; any other
     * ParseException is wrapped in JctUncheckedException and propagates out of main.
     */
    private static Optional<ArgumentOptionsComparator> parseInputParameter(
            String[] args) throws JctResourceException {
        Options options = createOptions();

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (MissingOptionException e) {
            System.err.println(e.getMessage());
            return Optional.empty();
        } catch (ParseException e) {
            throw new JctUncheckedException("The parsing of the options failed",
                    e);
        }

        // Help is checked before any other option is read, so -h prints usage and stops even when
        // other options are also given.
        if (cmd.hasOption(CMD_HELP)) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java -jar firmwareGenenerator ", options);
            return Optional.empty();
        }

        return parseCommandLineOptions(cmd);
    }

    /**
     * Apart from help, which also has a long name, each option is registered under one name and
     * takes one argument. The two flags therefore need an explicit value, for example
     * -ignoreprogress true.
     */
    private static Options createOptions() {
        Options options = new Options();
        options.addOption("h", CMD_HELP, false, "this help");

        options.addOption(CMD_SOURCE_FILE, true,
                "name + directory of the source firmware file for the comparision");
        options.addOption(CMD_OTHER_FILE, true,
                "name + directory of the other firmware file for the comparision");
        options.addOption(CMD_SOURCE_LOG_FILE, true,
                "name + directory of the source log file if the files were not identical");
        options.addOption(CMD_OTHER_LOG_FILE, true,
                "name + directory of the other log file if the files were not identical");
        options.addOption(CMD_SOURCE_BL_VERSION, true,
                "the target bootloader version for which the source firmware update file was generated");
        options.addOption(CMD_OTHER_BL_VERSION, true,
                "the target bootloader version for which the other firmware update file was generated");
        
        options.addOption(CMD_IGNORE_PROGRESS, true,
                "ignores progress commands");
        options.addOption(CMD_MASS_STORAGE, true,
                "mass storage firmware file (e.g. bin files) or not. Default is false");
        
        return options;
    }

    /**
     * Options absent from the command line leave the defaults of ArgumentOptionsComparator in
     * place; file paths are only wrapped in File and not checked for existence here.
     */
    private static Optional<ArgumentOptionsComparator> parseCommandLineOptions(
            CommandLine commandLine) {
        ArgumentOptionsComparator argumentOptions = new ArgumentOptionsComparator();

        if (commandLine.hasOption(CMD_SOURCE_FILE)) {
            argumentOptions.setSourceFile(new File(commandLine.getOptionValue(
                    CMD_SOURCE_FILE)));
        }

        if (commandLine.hasOption(CMD_OTHER_FILE)) {
            argumentOptions.setOtherFile(new File(commandLine.getOptionValue(
                    CMD_OTHER_FILE)));
        }

        if (commandLine.hasOption(CMD_SOURCE_LOG_FILE)) {
            argumentOptions.setSourceLogFile(new File(commandLine.getOptionValue(
                    CMD_SOURCE_LOG_FILE)));
        }

        if (commandLine.hasOption(CMD_OTHER_LOG_FILE)) {
            argumentOptions.setOtherLogFile(new File(commandLine.getOptionValue(
                    CMD_OTHER_LOG_FILE)));
        }

        if (commandLine.hasOption(CMD_SOURCE_BL_VERSION)) {
            String sourceBlVersionString = commandLine.getOptionValue(
                    CMD_SOURCE_BL_VERSION);

            int sourceBlVersion;
            try {
                // For example "3" gives 3, while "3.1" or "v3" throws and makes the whole parse
                // return empty after printing the message.
                sourceBlVersion = Integer.parseInt(sourceBlVersionString);
            } catch (NumberFormatException e) {
                System.err.println("The source bootloader version "
                        + commandLine.getOptionValue(CMD_SOURCE_BL_VERSION)
                        + "can't be converted to a number.");
                return Optional.empty();
            }

            argumentOptions.setSourceBlVersion(sourceBlVersion);
        }

        if (commandLine.hasOption(CMD_OTHER_BL_VERSION)) {
            String otherBlVersionString = commandLine.getOptionValue(
                    CMD_OTHER_BL_VERSION);

            int otherBlVersion;
            try {
                otherBlVersion = Integer.parseInt(otherBlVersionString);
            } catch (NumberFormatException e) {
                System.err.println("The other bootloader version "
                        + commandLine.getOptionValue(CMD_OTHER_BL_VERSION)
                        + "can't be converted to a number.");
                return Optional.empty();
            }

            argumentOptions.setOtherBlVersion(otherBlVersion);
        }
        if (commandLine.hasOption(CMD_IGNORE_PROGRESS)) {
            String ignoreProgressString = commandLine.getOptionValue(
                    CMD_IGNORE_PROGRESS);

            Boolean ignoreProgress;
            // Boolean.valueOf(String) yields true only for "true" in any letter case and false for
            // every other value, so "yes" or "1" means false here.
            ignoreProgress = Boolean.valueOf(ignoreProgressString);
            if (ignoreProgress == null) {
                System.err.println("The mass storage option "
                        + commandLine.getOptionValue(CMD_IGNORE_PROGRESS)
                        + "can't be converted to a boolean.");
                return Optional.empty();
            }
            argumentOptions.setIgnoreProgress(ignoreProgress);
        }
        if (commandLine.hasOption(CMD_MASS_STORAGE)) {
            String massStorageString = commandLine.getOptionValue(
                    CMD_MASS_STORAGE);

            Boolean massStorage;
            // As with ignoreprogress, any value other than "true" in any letter case leaves mass
            // storage off.
            massStorage = Boolean.valueOf(massStorageString);
            if (massStorage == null) {
                System.err.println("The mass storage option "
                        + commandLine.getOptionValue(CMD_MASS_STORAGE)
                        + "can't be converted to a boolean.");
                return Optional.empty();
            }
            argumentOptions.setMassStorage(massStorage);
        }
        return Optional.of(argumentOptions);
    }
}
