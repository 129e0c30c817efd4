/*
 * Runs an interactive console that opens a connection to a device and then executes object
 * dictionary commands typed line by line. run reads --fwl, --xml and --help, then picks a Builder
 * either from a locator string or from a numbered menu; the chosen builder sets the shared
 * odDelegate, which gets a data type provider from XML metadata or a dynamic one, and an
 * OdCommandExecutor wraps both. After three identification entries are printed, the inner loop
 * executes each input line until a command without an action returns to the menu. The active
 * builder is cleaned up after every pass, and exit, x or end of input stop the JVM.
 */
package com.mitatro.jct.console;

import com.mitatro.jct.console.odbuilders.Builder;
import com.mitatro.jct.console.odbuilders.BuilderCanIxxat;
import com.mitatro.jct.console.odbuilders.BuilderCanZkUsbCan;
import com.mitatro.jct.console.odbuilders.BuilderCom2Spi;
import com.mitatro.jct.console.odbuilders.BuilderEtherCAT;
import com.mitatro.jct.console.odbuilders.BuilderMassStorage;
import com.mitatro.jct.console.odbuilders.BuilderModbusRtuSerial;
import com.mitatro.jct.console.odbuilders.BuilderModbusRtuVcp;
import com.mitatro.jct.console.odbuilders.BuilderModbusTcp;
import com.mitatro.jct.console.odbuilders.BuilderRest;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.ObjectDictionaryMetaData;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.XmlMetaDataReader;
import com.mitatro.jct.od.command.OdCommand;
import com.mitatro.jct.od.command.OdCommandExecutor;
import com.mitatro.jct.od.command.OdCommandParser;
import com.mitatro.jct.od.command.OdCommandResult;
import com.mitatro.jct.od.command.OdCommandValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Keeps the state of one session: the reader shared by menu and command loop, the active builder,
 * the delegate it produced and the executor that uses them.
 */
public class ConsoleHandler {

  /**
   * Each long option name is used both when registering the option and when querying the parsed
   * line, so the two always agree.
   */
  private static final String OPTION_HELP = "help";
  private static final String OPTION_XML = "xml";
  private static final String OPTION_FWL = "fwl";

  /**
   * Assigned as a side effect by both build methods rather than returned; everything after the
   * build step in run reads it.
   */
  OdDelegate odDelegate = null;

  private PrintWriter outWriter;
  private PrintWriter errWriter;
  private BufferedReader reader;

  /**
   * Maps each menu label to its builder; the TreeMap orders labels case-sensitively, which is why
   * the interview sorts them again ignoring case.
   */
  private Map<String, Builder> typenameToBuilders;
  private Builder activeBuilder;
  /**
   * Null when no --xml is given, in which case getCommentFor returns an empty string.
   */
  private ObjectDictionaryMetaData metadata;

  private OdCommandExecutor executor;

  /**
   * All three console streams use US-ASCII, so characters outside ASCII do not pass through
   * unchanged; both writers flush automatically on println and format but not on print.
   */
  protected void init() {

    final Charset charSet = StandardCharsets.US_ASCII;

    outWriter = new PrintWriter(new OutputStreamWriter(System.out, charSet), true);
    errWriter = new PrintWriter(new OutputStreamWriter(System.err, charSet), true);
    reader = new BufferedReader(new InputStreamReader(System.in, charSet));

    typenameToBuilders = new TreeMap<>();
    typenameToBuilders.put("CAN (IXXAT)", new BuilderCanIxxat());
    typenameToBuilders.put("EtherCAT", new BuilderEtherCAT());
    typenameToBuilders.put("Ethernet/REST", new BuilderRest());
    typenameToBuilders.put("Modbus TCP", new BuilderModbusTcp());
    typenameToBuilders.put("USB Mass Storage", new BuilderMassStorage());
    typenameToBuilders.put("USB VCP (Modbus RTU)", new BuilderModbusRtuVcp());
    typenameToBuilders.put("Serial Modbus/RTU (RS232, RS485)", new BuilderModbusRtuSerial());
    typenameToBuilders.put("SPI (COM2SPI)", new BuilderCom2Spi());
    typenameToBuilders.put("CAN (ZK-USB-CAN-1)", new BuilderCanZkUsbCan());
  }

  /**
   * Called once from main; unknown options or leftover arguments throw ParseException before any
   * connection is attempted.
   */
  public void run(final String[] args) throws JctProtocolException, ParseException {

    init();

    final CommandLineParser cliParser = new DefaultParser();
    final Options options = new Options();
    options.addOption("l", OPTION_FWL, true, "Firmware locator string");
    options.addOption("x", OPTION_XML, true, "Path to the XML OD definition");
    options.addOption("h", OPTION_HELP, false, "Print the help and exit");

    final CommandLine cliLine = cliParser.parse(options, args);

    // Positional arguments, e.g. "jct-cli foo", are rejected rather than ignored.
    if (cliLine.getArgs().length > 0) {
      throw new ParseException("Unrecognized options: " + String.join(" ", cliLine.getArgs()));
    }

    if (cliLine.hasOption(OPTION_HELP)) {
      final HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("jct-cli", options);
      // exit stops the JVM, so no connection is opened after printing help.
      exit();
    }

    // With --fwl a single pass runs; without it the interview menu returns each time the inner
    // loop ends.
    boolean cont = true;
    while (cont) {
      try {
        final String firmwareLocator = cliLine.getOptionValue(OPTION_FWL);

        if (firmwareLocator != null) {
          // If a locator has been provided, we can avoid the interview
          cont = false;

          activeBuilder = buildDelegateFromLocator(firmwareLocator);
        } else {
          activeBuilder = buildDelegateFromInterview();
        }

        // The XML file is parsed again on every pass of the outer loop.
        if (cliLine.hasOption(OPTION_XML)) {
          metadata = new XmlMetaDataReader().parse(new File(cliLine.getOptionValue(OPTION_XML)));
          // odDelegate was set by the build call above, so this must come after it.
          odDelegate.setDataTypeProvider(metadata);
        } else {
          errWriter.println("No metadata has been provided with --xml, object names and other features will not be available");
          metadata = null;

          odDelegate.setDataTypeProvider(new DataTypeProviderDynamic(odDelegate));
        }

        // ofNullable hands the executor an empty Optional when no XML was given.
        executor = new OdCommandExecutor(odDelegate, Optional.ofNullable(metadata));

        printIdentification();
        runInnerLoop();

      } catch (JctResourceException | IOException | JctProtocolException e) {
        errWriter.println("ERROR: " + e);
        // Any error restarts the outer loop, except with --fwl, where the loop ends.
        cont = !cliLine.hasOption(OPTION_FWL);
      } finally {
        // A cleanup failure is swallowed so it cannot replace the original error or stop the next
        // pass.
        try {
          if (activeBuilder != null) {
            activeBuilder.cleanUp();
          }
        } catch (JctProtocolException | JctResourceException cleanupException) {
        }
        // A build that fails in the next pass must not free this builder a second time.
        activeBuilder = null;
      }
    }
  }

  /**
   * Returns normally only when a parsed command has no action; JctProtocolException is reported
   * and the loop goes on, while JctResourceException and IOException leave the loop and reach run,
   * which restarts the menu.
   */
  private void runInnerLoop() throws JctProtocolException, JctResourceException, IOException {

    final OdCommandParser parser = new OdCommandParser();

    while (true) {
      outWriter.print("> ");
      // print does not trigger auto-flush, so the prompt must be flushed by hand to appear before
      // input is read.
      outWriter.flush();
      // Read from the shared reader, so that lines after a session are left for the menu. End of
      // input ends the program like exit, as in the menu.
      final String line = reader.readLine();

      if (line == null || "exit".equals(line) || "x".equals(line)) {
        // cleanUp runs here because System.exit stops the JVM without running the finally block in
        // run.
        if (activeBuilder != null) {
          activeBuilder.cleanUp();
        }

        exit();
      }

      try {
        final OdCommand parsed = parser.parse(line);

        // A line that fails to parse is reported and nothing is executed.
        if (parsed.getParsingErrorMessage().isPresent()) {
          errWriter.println("Invalid input: " + parsed.getParsingErrorMessage().get());
          errWriter.flush();
          continue;
        }

        if (parsed.getAction().isPresent()) {

          final OdCommandResult result = executor.executeCommand(parsed);

          // Execution failures come back inside the result rather than as a thrown exception.
          final Optional<Throwable> exception = result.getException();
          if (exception.isPresent()) {
            errWriter.println("Error: " + exception.get());
            continue;
          }

          final Optional<OdCommandValue> resultValue = result.getResultValue();
          if (resultValue.isPresent()) {

            final OdCommandValue odCommandValue = resultValue.get();
            final Optional<OdAddress> optionalAddress = result.getOdCommand().getOdAddress();

            // A result value is printed only when the command carries an address.
            if (optionalAddress.isPresent()) {
              final OdAddress odAddress = optionalAddress.get();

              final String comment = getCommentFor(odAddress);

              // Integers print in decimal and hex followed by the entry name, e.g. 4660 prints as
              // "4660 (0x1234)"; string results print without the name comment.
              if (odCommandValue.getLongValue().isPresent()) {
                odCommandValue.getLongValue().ifPresent(v -> outWriter.format("%d (0x%X)%s%n", v, v, comment));
              } else if (odCommandValue.getFloatValue().isPresent()) {
                odCommandValue.getFloatValue().ifPresent(f -> outWriter.format("%s%s%n", f, comment));
              } else {
                odCommandValue.getStringValue().ifPresent(s -> outWriter.format("%s%n", s));
              }
            }
          }

        } else {
          // No action in the command: leave the inner loop
          return;
        }
      } catch (final JctProtocolException e) {
        errWriter.println("Error: " + e);
      }
    }
  }

  /**
   * Returns four spaces, "// " and the entry name from metadata; a JctProtocolException from the
   * lookup reaches the catch in the inner loop.
   */
  private String getCommentFor(final OdAddress odAddress) throws JctProtocolException {
    if (metadata == null) {
      return "";
    }
    return "    // " + metadata.getEntryMetaData(odAddress).getName();
  }

  /**
   * Lists the labels numbered from 1; an empty line shows the menu again, a non-number or a number
   * past the list prints an error and asks again, and 0, any negative number or end of input
   * exits.
   */
  private Builder buildDelegateFromInterview() throws IOException, JctProtocolException, JctResourceException {

    final List<String> typeNames = new ArrayList<>(typenameToBuilders.keySet());
    typeNames.sort((a, b) -> a.toLowerCase().compareTo(b.toLowerCase()));

    int answerInt;
    while (true) {
      outWriter.println("Please select the type of communication: ");

      final String format = "%2d : %s%n";
      for (int i = 0; i < typeNames.size(); i++) {
        outWriter.format(format, (i + 1), typeNames.get(i));
      }
      outWriter.format(format, 0, "Exit");

      final String answer = reader.readLine();

      if (answer == null) {
        // exit never returns, so answer is not null below.
        exit();
      }

      if (answer.isEmpty()) {
        continue;
      }
      // Parse the selected number
      try {
        answerInt = Integer.parseInt(answer);
      } catch (final NumberFormatException e) {
        outWriter.println("Invalid integer: " + answer);
        continue;
      }

      // Any value at or below zero exits, not only 0.
      if (answerInt <= 0) {
        exit();
      }

      answerInt--; // for 1 to N to 0 to N-1

      // With nine labels, an answer of 10 becomes 9 here, fails this check and is reported as
      // invalid.
      if (answerInt < typeNames.size()) {
        break; // Everything is OK and the answer is valid
      }

      outWriter.println("Invalid integer: " + answer);
    }

    final Builder builder = typenameToBuilders.get(typeNames.get(answerInt));
    builder.interview(outWriter, reader);

    // The printed locator lets the same connection be opened later with --fwl, skipping this menu.
    outWriter.println("Locator (--fwl): " + builder.getLocator());

    // build sets the shared delegate; the builder itself is returned so run can clean it up.
    odDelegate = builder.build();
    return builder;
  }

  /**
   * The locator must contain a type key; the first builder whose getTypeString equals it is used,
   * and no match throws.
   */
  private Builder buildDelegateFromLocator(final String firmwareLocator) throws JctProtocolException, JctResourceException {
    final KeyValues keyValues = new KeyValues();
    keyValues.parseAndSet(firmwareLocator);

    final String type = keyValues.getStringOrThrow("type");

    // Values of the TreeMap are visited in label order.
    for (final Builder builder : typenameToBuilders.values()) {
      if (type.equals(builder.getTypeString())) {
        odDelegate = builder.build(keyValues);
        return builder;
      }
    }

    throw new JctProtocolException("Unknown communication type: " + type);
  }

  /**
   * Any failed read throws to run, which cleans up and returns to the menu, or ends with --fwl.
   */
  private void printIdentification() throws JctProtocolException, JctResourceException {
    outWriter.println("Read identification from controller");
    readOd("Device name", 0x1008);
    readOd("Firmware version", 0x100A);
    readOd("Hardware revision", 0x1009);
  }

  /**
   * Reads subindex 0 of the given index as a string and prints it after the header padded to 20
   * columns.
   */
  private void readOd(final String header, final int index) throws JctProtocolException, JctResourceException {
    final OdAddress odAddress = new OdAddress(index, 0);
    outWriter.printf("%-20s %s%n", header + ":", odDelegate.readString(odAddress));
  }

  /**
   * Callers rely on this never returning, e.g. the interview would otherwise go on to use a null
   * answer.
   */
  @SuppressFBWarnings(value = "DM_EXIT", justification = "It's OK to exit the console")
  private void exit() {
    System.exit(0);
  }

}
