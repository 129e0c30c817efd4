package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.command.OdCommand;
import com.mitatro.jct.od.command.OdCommandExecutor;
import com.mitatro.jct.od.command.OdCommandParser;
import com.mitatro.jct.od.command.OdCommandResult;
import com.mitatro.jct.od.command.OdCommandResultBuilder;

import java.util.Optional;
import java.util.function.BiPredicate;

/**
 * Parses OD command strings and executes them on the object dictionary.
 */
public class OdCommandInterpreter {

  private OdCommandParser parser = new OdCommandParser();
  private OdCommandExecutor executor;

  /**
   * Create an interpreter that executes commands through the given delegate.
   * 
   * @param odDelegate
   *          delegate used to access the object dictionary.
   * @param metaDataProvider
   *          optional object dictionary meta data.
   */
  public OdCommandInterpreter(OdDelegate odDelegate, Optional<ObjectDictionaryMetaData> metaDataProvider) {
    this.executor = new OdCommandExecutor(odDelegate, metaDataProvider);
  }

  /**
   * Parse a command string and execute it.
   * 
   * @param command
   *          command.
   * @return the result of this command
   */
  public OdCommandResult interpretCommand(String command) {
    // The default filter accepts every index and subindex, so nothing is filtered.
    return this.interpretCommand(command, (i, s) -> true);
  }

  /**
   * Parse a command string and execute it if its object is allowed.
   * 
   * @param command
   *          command.
   * @param allowedObject
   *          filter function that allows an object by index and subindex
   * @return the result of this command
   */
  public OdCommandResult interpretCommand(String command, BiPredicate<Integer, Integer> allowedObject) {

    Optional<OdCommand> odCommandOptional;
    // Parse failures come back as a result carrying the exception rather than being thrown; there
    // is no parsed command, so the builder gets null.
    try {
      odCommandOptional = this.parser.parse(command);
    } catch (JctProtocolException e) {
      return new OdCommandResultBuilder(null).withException(e).build();
    }

    // An empty parse result also counts as invalid and is reported the same way.
    if (!odCommandOptional.isPresent()) {
      return new OdCommandResultBuilder(null)
          .withException(new JctProtocolException("The given command " + command + " is not a valid command.")).build();
    }

    OdCommand odCommand = odCommandOptional.get();
    // Commands without an object address skip both the filter and the executor and return an empty
    // result.
    if (!odCommand.getOdAddress().isPresent()) {
      return new OdCommandResultBuilder(odCommand).build();
    }

    OdAddress odAddress = odCommand.getOdAddress().get();
    // The filter runs before the executor, so a rejected object is never read or written.
    if (!allowedObject.test(odAddress.getIndex(), odAddress.getSubIndex())) {
      return new OdCommandResultBuilder(odCommand)
          .withException(new JctProtocolException("The given command " + command + " is filtered.")).build();

    }

    return this.executor.executeCommand(odCommand);

  }

}
