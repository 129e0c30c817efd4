/*
 * Collects a command, an optional throwable and an optional result value step by step, then passes
 * them to OdCommandResult in build. Both optionals start empty, so a result built without
 * withException or withResultValue carries neither.
 */
package com.mitatro.jct.od.command;

import java.util.Optional;

public class OdCommandResultBuilder {

	private OdCommand odCommand = null;

	private Optional<Throwable> exception;

	private Optional<OdCommandValue> resultValue;

	public OdCommandResultBuilder(OdCommand odCommand) {
		this.odCommand = odCommand;
		this.exception = Optional.empty();
		this.resultValue = Optional.empty();
	}

	public OdCommandResultBuilder withOdCommand(OdCommand odCommand) {
		this.odCommand = odCommand;
		return this;
	}

	public OdCommandResultBuilder withException(Throwable exception) {
		// Optional.of throws NullPointerException on null, so a null throwable cannot be recorded.
		this.exception = Optional.of(exception);
		return this;
	}

	public OdCommandResultBuilder withResultValue(OdCommandValue resultValue) {
		// As with withException, a null value throws NullPointerException here.
		this.resultValue = Optional.of(resultValue);
		return this;
	}

	public OdCommandResult build() {
		return new OdCommandResult(this.odCommand, this.exception, this.resultValue);
	}
}
