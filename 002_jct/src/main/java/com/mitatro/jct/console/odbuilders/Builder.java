/*
 * Base for console builders that turn key values into an OdDelegate connection. keyValues is
 * filled by interview from console answers, or copied in through build(KeyValues) or setKeyValues.
 * build then runs the subclass's buildInternal and keeps the result in odDelegate, so the
 * subclass's cleanUp can release it.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.console.KeyValues;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;

import java.io.BufferedReader;
import java.io.PrintWriter;

public abstract class Builder {
	protected KeyValues keyValues;

	protected OdDelegate odDelegate;

	protected BuilderUtils utils;

	public Builder() {
		this.keyValues = new KeyValues();
	}

	/**
	 * Key for type of connection (rest, canixxat, ...)
	 */
	public static final String TYPE = "type";

	public abstract OdDelegate buildInternal() throws JctProtocolException, JctResourceException;

	public abstract void cleanUp() throws JctProtocolException, JctResourceException;

	public OdDelegate build(KeyValues keyValues) throws JctProtocolException, JctResourceException {
		this.keyValues.set(keyValues.getCurrentState());
		return build();
	}

	public OdDelegate build() throws JctProtocolException, JctResourceException {
		// Storing the result here lets cleanUp dispose it even in subclasses whose buildInternal
		// only returns the delegate.
		odDelegate = buildInternal();
		return odDelegate;
	}

	protected abstract void interviewInternal() throws JctResourceException;

	public abstract String getTypeString();

	public void interview(PrintWriter writer, BufferedReader reader) throws JctResourceException {
		// Created before interviewInternal runs, because every subclass's interviewInternal
		// prompts through utils.
		this.utils = new BuilderUtils(reader, writer);
		interviewInternal();
	}

	/**
	 * Copies the current state of the given key values into this builder.
	 * 
	 * @param keyValues The key values to copy from.
	 */
	public void setKeyValues(KeyValues keyValues) {
		this.keyValues.set(keyValues.getCurrentState());
	}

	public String getLocator() {
		return this.keyValues.toString();
	}

}
