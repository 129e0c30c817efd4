/*
 * Root XStream binding for the objectDictionary element. It carries a version attribute, and its
 * entry children are gathered directly into entries.
 */
package com.mitatro.jct.od.xml_xstream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("objectDictionary")
public class ObjectDictionary {

	@XStreamAsAttribute
	int version = 2;

	@XStreamImplicit(itemFieldName = "entry")
	public List<Entry> entries;
}
