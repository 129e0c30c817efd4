/*
 * Declares the operations that ProfinetAdapter and ProfinetAdapterProxy share. On top of the open,
 * close and isOpen lifecycle that SharedResourceConcrete brings with ProfinetParameters, it adds
 * object-dictionary reads and writes plus VMM and firmware file transfers.
 */
package com.mitatro.jct.profinet;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

import java.io.File;

public interface ProfinetAdapterInterface extends SharedResourceConcrete<ProfinetParameters> {

    /**
     * Number and string access declare only JctProtocolException, while the two file transfers may
     * also raise JctResourceException.
     */
    long readNumber(OdAddress odAddress) throws JctProtocolException;

    String readString(OdAddress odAddress) throws JctProtocolException;

    void writeVMM(File data) throws JctProtocolException, JctResourceException;

    void writeFirmware(File sourceFile) throws JctProtocolException, JctResourceException;

    void writeNumber(OdAddress odAddress, long value) throws JctProtocolException;
}
