/*
 * XStream binding for a defaultValue element. The element text goes into value, and the variant
 * attribute goes into variant.
 */
package com.mitatro.jct.od.xml_xstream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

@XStreamAlias("defaultValue")
@XStreamConverter(value = ToAttributedValueConverter.class, strings= { "value" })
public class DefaultValue {

	public String variant;

	public String value;
}
