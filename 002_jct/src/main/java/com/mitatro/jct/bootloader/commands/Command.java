/*
 * Contract for a bootloader command: header fields, payload, and asArray producing its complete
 * serialized byte form.
 */
package com.mitatro.jct.bootloader.commands;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

public interface Command {
    byte[] asArray() throws JctProtocolException, JctResourceException ;

    int getCommand();

    int getHeaderLength();

    int getHeaderVersion();

    int getDataLength();

    byte[] getData();

}
