package com.mitatro.jct.od.enums;

/**
 * Access rights of an object dictionary entry, as named in the XML metadata.
 */
public enum AccessModifier {

	READ_ONLY(true, false), WRITE_ONLY(false, true), READ_WRITE(true, true);

	private boolean readable;

	private boolean writeable;

	private AccessModifier(boolean readable, boolean writeable) {
		this.readable = readable;
		this.writeable = writeable;
	}

	public boolean isReadable() {
		return this.readable;
	}

	public boolean isWriteable() {
		return this.writeable;
	}
}
