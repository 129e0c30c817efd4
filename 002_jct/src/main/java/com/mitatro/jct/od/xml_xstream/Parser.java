/*
 * Turns object dictionary XML text into the tree of bound classes using XStream with a DOM driver.
 * Each call builds a fresh XStream, restricts which types may be deserialized, sets the class
 * loader and registers the annotated classes, and only then reads the text.
 */
package com.mitatro.jct.od.xml_xstream;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class Parser {

	public static ObjectDictionary parse(String fileContent) throws JctProtocolException {
		XStream xStream = new XStream(new DomDriver());

		// Default security first, then only types under com.mitatro.jct are allowed for
		// deserialization.
		XStream.setupDefaultSecurity(xStream);
		setupForOSGi(xStream);
		// After the default restrictions, only types in com.mitatro.jct packages and their
		// subpackages are permitted.
		xStream.allowTypesByWildcard(new String[] { "com.mitatro.jct.**" });

		// Annotations must be registered before fromXML, or element names such as entry and
		// subEntry would not map to these classes.
		xStream.processAnnotations(new Class[] { ObjectDictionary.class, SubEntry.class, Entry.class, DefaultValue.class });

		return (ObjectDictionary) xStream.fromXML(fileContent);
	}

	static private void setupForOSGi(XStream xstream) {
		// Resolves bound classes through this class's loader instead of the XStream default.
		xstream.setClassLoader(Parser.class.getClassLoader());
	}

	/**
	 * Do not instantiate this utility class.
	 */
	private Parser() {
		throw new AssertionError("Utility class");
	}
}
