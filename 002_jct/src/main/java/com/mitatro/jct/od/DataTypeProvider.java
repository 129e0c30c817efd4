/*
 * Supplies the data type of an object dictionary entry for a given address.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.enums.EntryDataType;

@FunctionalInterface
public interface DataTypeProvider {
    EntryDataType getDataType(OdAddress odAddress) throws JctProtocolException;
}
