package com.mitatro.jct.od;

import com.mitatro.jct.od.command.OdCommand;
import com.mitatro.jct.od.command.OdCommandExecutor;
import com.mitatro.jct.od.command.OdCommandParser;
import com.mitatro.jct.od.command.OdCommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Class for importing methods.
 */
public class OdImport {

    private OdImport() {
    }

    /**
     * Imports an Object Dictionary from a file and returns a list of error messages.
     *
     * @param file        the node Dictionary data
     * @param odDelegate   the delegate providing accessing methods
     * @param odMetaData   meta data for parsing the input
     *
     * @return A list of messages that happened during import.
     *
     * @throws IOException, if reading the bytes from the file fails.
     */
    public static List<String> importOd(File file, OdDelegate odDelegate, ObjectDictionaryMetaData odMetaData)
            throws IOException {
        return importOd(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII), odDelegate,
                odMetaData);
    }

    /**
     * Imports an Object Dictionary from a string and returns a list of error messages.
     *
     * @param odDump       the node Dictionary data
     * @param odDelegate   the delegate providing accessing methods
     * @param odMetaData   meta data for parsing the input
     *
     * @return A list of messages that happened during import.
     */
    public static List<String> importOd(String odDump, OdDelegate odDelegate, ObjectDictionaryMetaData odMetaData) {

        List<OdCommand> odCommandList = parseLines(odDump);

        return executeCommandList(odDelegate, odMetaData, odCommandList, (cmd) -> true);

    }

    private static List<OdCommand> parseLines(String odDump) {
        String[] lines = odDump.split("\n");
        List<OdCommand> retList = new ArrayList<>();
        OdCommandParser parser = new OdCommandParser();
        for (int i = 0; i < lines.length; i++) {
            OdCommand tmpCommand = parser.parse(lines[i]);
            tmpCommand.appendErrorLineIfNeccessary(i + 1);
            retList.add(tmpCommand);
        }
        return retList;
    }

    private static List<String> executeCommandList(OdDelegate odDelegate,
                                                    ObjectDictionaryMetaData objectDictionaryMetaData,
                                                    List<OdCommand> commandList, OdExecutionFilter executionFilter) {
        List<String> returnList = new ArrayList<>();
        OdCommandExecutor executor = new OdCommandExecutor(odDelegate, Optional.of(objectDictionaryMetaData));
        for (OdCommand command : commandList) {
            if (!manageIsRunnableCommand(command, returnList, executionFilter)) {
                continue;
            }

            OdCommandResult result = executor.executeCommand(command);
            Optional<Throwable> optionalThrowable = result.getException();
            if (optionalThrowable.isPresent()) {
                returnList.add(optionalThrowable.get().getMessage());
            }
        }

        return returnList;
    }

    private static boolean manageIsRunnableCommand(OdCommand command, List<String> errorList,
                OdExecutionFilter executionFilter) {
        Optional<String> parsingError = command.getParsingErrorMessage();
        if (parsingError.isPresent()) {
            errorList.add(parsingError.get());
            return false;
        }

        // A line without an action (a comment or an empty line) is nothing to run, not an error.
        if (!command.getAction().isPresent()) {
            return false;
        }
        return executionFilter.isAllowed(command);
    }
}
