/*
 * Builds an OdDelegate for a mass-storage path entered at the console, and cleanUp disposes that
 * delegate.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.ms.OdDelegateMassStorage;
import com.mitatro.jct.od.OdDelegate;

import java.io.File;

public class BuilderMassStorage extends Builder {

	public static final String TYPE_VALUE = "ms";
	public static final String PATH = "path";

	public BuilderMassStorage() {
		super();
	}

	@Override
	public void interviewInternal() {
		keyValues.set(TYPE, TYPE_VALUE);
		// The path has no default: an empty line or the end of input makes promptAndReadLine
		// return null.
		keyValues.set(PATH, utils.promptAndReadLine("Path"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {
		File path = new File(this.keyValues.getString(PATH));
		
		// Only the base build stores this result in odDelegate, so cleanUp needs build to have
		// run.
		return new OdDelegateMassStorage(path);
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		odDelegate.dispose();
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}

}
