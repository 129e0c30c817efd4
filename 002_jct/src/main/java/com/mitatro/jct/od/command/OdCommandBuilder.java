package com.mitatro.jct.od.command;

import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

/**
 * Builder for {@link OdCommand}.
 */
public class OdCommandBuilder {

  /**
   * Properties that are never set stay Optional.empty() in the built command.
   */
  private Optional<OdCommand.Action> action = Optional.empty();
  private Optional<OdAddress> odAddress = Optional.empty();
  private Optional<Integer> bitPosition = Optional.empty();
  private Optional<String> value = Optional.empty();
  // Comment starts with // or ; and continues to end of line.
  private Optional<String> comment = Optional.empty();

  private Optional<String> parsingErrorMessage = Optional.empty();

  /**
   * Sets the action of the {@link OdCommand}.
   *
   * @param action to be taken
   * @return this builder
   */
  public OdCommandBuilder withAction(OdCommand.Action action) {
    // Optional.of rejects null, so passing null to any with* method throws NullPointerException
    // instead of clearing the property.
    this.action = Optional.of(action);
    return this;
  }

  /**
   * Sets the od address of the {@link OdCommand}.
   *
   * @param odAddress points to the data between the master and the slave to give directions which
   *     data will be exchanged
   * @return this builder
   */
  public OdCommandBuilder withOdAddress(OdAddress odAddress) {
    this.odAddress = Optional.of(odAddress);
    return this;
  }

  /**
   * Sets the bit position of the {@link OdCommand}.
   *
   * @param bitPosition describes spot of bit in larger value
   * @return this builder
   */
  public OdCommandBuilder withBitPosition(Integer bitPosition) {
    this.bitPosition = Optional.of(bitPosition);
    return this;
  }

  /**
   * Sets the value of the {@link OdCommand}. Hexadecimal is possible as defined in {@link
   * OdCommandDataParser}.
   *
   * @param value describes value which come from command
   * @return this builder
   */
  public OdCommandBuilder withValue(String value) {
    // Setting a value does not set the WRITE action. Callers must set both, as OdCommandParser
    // does.
    this.value = Optional.of(value);
    return this;
  }

  /**
   * Sets the comment of the {@link OdCommand}.
   *
   * @param comment is added in command for developer as comment in source, in other words it is a
   *     note to explain source code
   * @return this builder
   */
  public OdCommandBuilder withComment(String comment) {
    this.comment = Optional.of(comment);
    return this;
  }

  /**
   * Sets the parsing error message of the {@link OdCommand}.
   *
   * @param parsingErrorMessage shows the message which is related to error which has been thrown
   *     while parsing object command
   * @return this builder
   */
  public OdCommandBuilder withParsingErrorMessage(String parsingErrorMessage) {
    this.parsingErrorMessage = Optional.of(parsingErrorMessage);
    return this;
  }

  /**
   * Builds {@link OdCommand} instance.
   *
   * @return a {@link OdCommand} instance
   */
  public OdCommand build() {
    // The builder is not reset, so calling build() again returns another command with the same
    // properties.
    return new OdCommand(action, odAddress, bitPosition, value, comment, parsingErrorMessage);
  }

}
