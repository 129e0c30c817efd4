package com.mitatro.jct.od.command;

import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

/**
 * Represents a single command in od command files (.def).
 *
 * Build this class with the builder {@link OdCommandBuilder}.
 *
 * Every property is optional, but only 2 states are legal:
 *
 * - All properties are empty: Use this for example for comments
 * - Properties {@link #action} and {@link #odAddress} are not empty: Use for
 *  read/write commands. Value is needed when {@link #action} = WRITE
 */
public class OdCommand {

  public enum Action { READ, WRITE };

  /**
   * When built by OdCommandBuilder, every field is a non-null Optional. A command that has an
   * address also carries an action.
   */
  private final Optional<Action> action;
  private final Optional<OdAddress> odAddress;
  private final Optional<Integer> bitPosition;
  private final Optional<String> value;
  // Comment starts with // or ; and continues to end of line.
  private final Optional<String> comment;

  /**
   * This is the only mutable field, so a line number can be attached after the command is built.
   */
  private Optional<String> parsingErrorMessage;

  /**
   * Command to access the OD.
   *
   * @param action binds the {@link com.mitatro.jct.od.command.OdCommand.Action} associated with the
   *     command
   * @param odAddress points to the data between the master and the slave to give direction which
   *     data will be exchanged
   * @param bitPosition describes spot of bit in larger value
   * @param value describes value which come from command
   * @param comment is added in command for developer as comment in source, in other words it is a
   *     note to explain source code
   * @param parsingErrorMessage shows the message which is related to error which has been thrown
   *     while parsing object command
   */
  public OdCommand(Optional<Action> action, Optional<OdAddress> odAddress,
      Optional<Integer> bitPosition,
      Optional<String> value, Optional<String> comment, Optional<String> parsingErrorMessage) {
    this.action = action;
    this.odAddress = odAddress;
    this.bitPosition = bitPosition;
    this.value = value;
    this.comment = comment;
    this.parsingErrorMessage = parsingErrorMessage;
  }

  public Optional<Action> getAction() {
    return action;
  }

  public Optional<OdAddress> getOdAddress() {
    return odAddress;
  }

  public Optional<Integer> getBitPosition() {
    return bitPosition;
  }

  public Optional<String> getValue() {
    return value;
  }

  public Optional<String> getComment() {
    return comment;
  }

  public void setParsingErrorMessage(Optional<String> parsingErrorMessage) {
    this.parsingErrorMessage = parsingErrorMessage;
  }

  public Optional<String> getParsingErrorMessage() {
    return parsingErrorMessage;
  }

  /**
   * If an error is registered, updates it with the current line number.
   * @param lineNumber current line number for the line currently being read
   */
  public void appendErrorLineIfNeccessary(int lineNumber) {
    // Each call appends again, so calling twice for one command yields "... at line 7 at line 7".
    if (parsingErrorMessage.isPresent()) {
      String tmpMessage = parsingErrorMessage.get() + " at line " + lineNumber;
      parsingErrorMessage = Optional.of(tmpMessage);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(odAddress.map(Object::toString).orElse(""));

    if (bitPosition.isPresent()) {
      // The bit position is printed in hexadecimal, matching how the parser reads it, so bit 10
      // prints as ".A".
      sb.append(String.format(".%X", bitPosition.get()));
    }
    if (value.isPresent()) {
      sb.append(String.format("=%s", value.get()));
    }
    if (comment.isPresent()) {
      // The comment is appended with no separator. Parsed comments already start with "//" or ";".
      sb.append(comment.get());
    }
    return sb.toString();
  }
}
