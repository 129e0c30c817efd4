/*
 * XStream binding for one entry element. index and private are read as attributes and the other
 * fields as child elements. Repeated subEntry children are gathered into subEntries without a
 * wrapping element.
 */
package com.mitatro.jct.od.xml_xstream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("entry")
public class Entry {

	@XStreamAsAttribute
	public String index;

	/**
	 * The XML attribute is named private, which cannot be a Java field name.
	 */
	@XStreamAlias("private")
	@XStreamAsAttribute
	public boolean isPrivate;

	public String name;

	public String dataType;

	public int maxSubIndex;

	public String objectCode;

	public String description;

	public String firmwareVersion;

	public String changeLog;

	public String saveable;

	@XStreamImplicit(itemFieldName = "subEntry")
	public List<SubEntry> subEntries;
}
