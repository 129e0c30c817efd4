/*
 * Holds the outcome of one OD command: the command itself, an optional throwable and an optional
 * result value. The constructor stores all three as given, without checks.
 */
package com.mitatro.jct.od.command;

import java.util.Optional;

public class OdCommandResult {

	private final OdCommand odCommand;

	private final Optional<Throwable> exception;

	private final Optional<OdCommandValue> resultValue;

	public OdCommandResult(OdCommand odCommand, Optional<Throwable> exception, Optional<OdCommandValue> resultValue) {
		this.odCommand = odCommand;
		this.exception = exception;
		this.resultValue = resultValue;
	}

	public OdCommand getOdCommand() {
		return odCommand;
	}

	public Optional<Throwable> getException() {
		return exception;
	}

	public Optional<OdCommandValue> getResultValue() {
		return resultValue;
	}

}
