package com.mitatro.jct.od.xml_xstream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("subEntry")
public class SubEntry {

	/**
	 * Read as an attribute of subEntry.
	 */
	@XStreamAsAttribute
	public String subindex;

	public String name;

	public String dataType;

	public String access;

	public String pdoMapping;

	public int bitLength;

	public String validValues;

	/**
	 * Filled from defaultValue elements placed directly under subEntry.
	 */
	@XStreamImplicit(itemFieldName = "defaultValue")
	public List<DefaultValue> defaultValues;
}
