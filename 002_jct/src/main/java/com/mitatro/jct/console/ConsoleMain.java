/*
 * Starts the console by passing the command line arguments to a new ConsoleHandler's run.
 */
package com.mitatro.jct.console;

import com.mitatro.jct.exceptions.JctProtocolException;

import org.apache.commons.cli.ParseException;

public class ConsoleMain {

  public static void main(final String[] args) throws JctProtocolException, ParseException {
    new ConsoleHandler().run(args);
  }

}
