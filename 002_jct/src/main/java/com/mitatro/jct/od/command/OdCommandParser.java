package com.mitatro.jct.od.command;

import com.mitatro.jct.od.OdAddress;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a single line in an od command file (.def) into a {@link OdCommand} instance.
 *
 * Ignores comments, but notes if the line is a comment.
 */
public class OdCommandParser {

  private static final String COMMENT_CHAR_SLASHES = "//";
  private static final String COMMENT_CHAR_SEMICOLON = ";";
  private static final String INDEX_NAME = "index";
  private static final String SUB_INDEX_NAME = "subIndex";
  private static final String BIT_NAME = "bit";
  private static final String VALUE_NAME = "value";
  private static final String COMMENT_NAME = "comment";

  /**
   * The index needs exactly four hex digits, and the subindex and bit one or two, each with an
   * optional lowercase 0x. Every part is read as hexadecimal, so "1010:10" addresses subindex
   * 0x10.
   */
  private static final String REGEX_INDEX = "^(?<" + INDEX_NAME + ">(0x)?\\p{XDigit}{4})";
  private static final String REGEX_SUB_INDEX =
      "(:(?<" + SUB_INDEX_NAME + ">(0x)?\\p{XDigit}{1,2}))?";
  private static final String REGEX_BIT = "(\\.(?<" + BIT_NAME + ">(0x)?\\p{XDigit}{1,2}))?";
  /**
   * The value may be hex with 0x, negative, fractional or with an exponent, e.g. "=-1.5e3". It
   * stays text until the data type is known.
   */
  private static final String REGEX_VALUE =
      "(\\=(?<" + VALUE_NAME + ">((0x)|-)?\\p{XDigit}+((\\.?\\p{XDigit}+)?([eE][+-]?\\p{XDigit}+)?)?))?";
  private static final String REGEX_COMMENT =
      "(?<" + COMMENT_NAME + ">[\\s]*(//|;).*$)?";//allows also further indentation before comment

  /**
   * For example, "6040:00.3=1 ; set" gives index 0x6040, subindex 0, bit 3, value "1" and a WRITE
   * action.
   */
  private static final Pattern commandPattern = Pattern.compile(
      REGEX_INDEX
          + REGEX_SUB_INDEX
          + REGEX_BIT
          + REGEX_VALUE
          + REGEX_COMMENT);

  /**
   * Parses a single line in an od command file (.def) into a {@link OdCommand} instance.
   *
   * @param lineToParse the line to be parsed in the def file.
   * @return the def file as a {@link OdCommand} instance.
   */
  public OdCommand parse(String lineToParse) {
    OdCommandBuilder odCommandBuilder = new OdCommandBuilder();
    // The pattern must cover the whole line, and trimming lets it accept leading and trailing
    // blanks.
    String line = lineToParse.trim();

    // A whole-line comment produces a command with only a comment, so it has no address and no
    // action.
    if (line.startsWith(COMMENT_CHAR_SEMICOLON) || line.startsWith(COMMENT_CHAR_SLASHES)) {
      return odCommandBuilder.withComment(line).build();
    }

    Matcher matcher = commandPattern.matcher(line);
    if (!matcher.matches()) {
      return odCommandBuilder.withParsingErrorMessage("Invalid OD command: \"" + line + "\"")
          .build();
    }

    // Comment
    String comment = matcher.group(COMMENT_NAME);
    if (comment != null) {
      comment = comment.trim();
      odCommandBuilder.withComment(comment);
    }

    // Index/SubIndex
    Optional<OdAddress> address = getOdAddress(matcher.group(INDEX_NAME),
        matcher.group(SUB_INDEX_NAME));
    if (!address.isPresent()) {
      return odCommandBuilder.withParsingErrorMessage("Invalid OD command: \"" + line + "\"")
          .build();
    }
    odCommandBuilder.withOdAddress(address.get());

    // bit is described as hex
    Optional<String> bit = Optional.ofNullable(matcher.group(BIT_NAME));
    if (bit.isPresent()) {
      odCommandBuilder.withBitPosition(parseNumber(bit.get()));
    }

    // Value and action (write/read)
    Optional<String> value = Optional.ofNullable(matcher.group(VALUE_NAME));
    if (value.isPresent()) {
      odCommandBuilder.withValue(value.get());
      odCommandBuilder.withAction(OdCommand.Action.WRITE);
    } else {
      // A line with an address but no value is a read.
      odCommandBuilder.withAction(OdCommand.Action.READ);
    }

    return odCommandBuilder.build();
  }

  private Optional<OdAddress> getOdAddress(String index, String subIndex) {
    if (index == null) {
      return Optional.empty();
    }

    int indexNumber = parseNumber(index);
    // A missing subindex defaults to 0, so "1010" reads 1010:00.
    int subIndexNumber = 0;
    if (subIndex != null) {
      subIndexNumber = parseNumber(subIndex);
    }
    return Optional.of(new OdAddress(indexNumber, subIndexNumber));
  }

  /**
   * The radix is always 16 and the prefix is optional, so "10" and "0x10" both give 16.
   */
  private int parseNumber(String number) {
    String tmpNumber = number.startsWith("0x") ? normalizeHexString(number) : number;
    return Integer.parseInt(tmpNumber, 16);
  }

  private static String normalizeHexString(String stringValue) {
    return stringValue.substring(2, stringValue.length());
  }

}
