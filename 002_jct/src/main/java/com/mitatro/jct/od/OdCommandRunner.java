/*
 * Turns one command string into a result. It parses the string and returns a protocol-error result
 * if parsing failed. A command with no address comes back unexecuted. Addresses the caller's
 * predicate rejects get a "filtered" error. Only what remains reaches the executor built from the
 * given delegate and optional metadata. One parser and one executor are created per runner and
 * reused for every call.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.command.OdCommand;
import com.mitatro.jct.od.command.OdCommandExecutor;
import com.mitatro.jct.od.command.OdCommandParser;
import com.mitatro.jct.od.command.OdCommandResult;
import com.mitatro.jct.od.command.OdCommandResultBuilder;

import java.util.Optional;
import java.util.function.BiPredicate;

public class OdCommandRunner {


    private OdCommandParser parser = new OdCommandParser();
    private OdCommandExecutor executor;


    public OdCommandRunner(OdDelegate odDelegate, Optional<ObjectDictionaryMetaData> metaDataProvider) {
        executor = new OdCommandExecutor(odDelegate, metaDataProvider);
    }


    public OdCommandResult interpretCommand(String command) {
        // Accepts every index and subindex, so only a parsing error can stop the command before
        // execution.
        return interpretCommand(command, (index, subIndex) -> true);
    }


    public OdCommandResult interpretCommand(String command, BiPredicate<Integer, Integer> allowedObject) {
        OdCommand odCommand = parser.parse(command);
        if (odCommand.getParsingErrorMessage().isPresent()) {
            // The result carries a null command because the parsed one is invalid.
            return new OdCommandResultBuilder(null).withException(new JctProtocolException("The given command "
                    + command + " is not a valid command.")).build();
        }
        Optional<OdAddress> odAddressOptional = odCommand.getOdAddress();
        if (!odAddressOptional.isPresent()) {
            // Such a command is returned as a result without touching the executor.
            return new OdCommandResultBuilder(odCommand).build();
        }

        OdAddress odAddress = odAddressOptional.get();
        if (!allowedObject.test(odAddress.getIndex(), odAddress.getSubIndex())) {
            return new OdCommandResultBuilder(odCommand).withException(new JctProtocolException("The given command "
                    + command + " is filtered.")).build();
        }
        return executor.executeCommand(odCommand);
    }


}
