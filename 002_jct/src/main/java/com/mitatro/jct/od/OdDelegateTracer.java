/*
 * Builds one message per object dictionary access and prefixes it with "OD: ". The message goes
 * both to the registered communication tracers and to the debug log. Each public method only
 * formats text; trace does the dispatching.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.utils.CommunicationTracing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdDelegateTracer {

    private final Log log = LogFactory.getLog(getClass());

    public void readNumber(OdAddress odAddress) {
        trace("readNumber " + odAddress.toString());
    }

    public void readFloat(OdAddress odAddress) {
        trace("readFloat " + odAddress.toString());
    }

    public void writeNumber(OdAddress odAddress, long value) {
        // The address is concatenated into the format string itself, and the value fills both %d
        // and 0x%X. For example, 255 at 1010:00 gives "writeNumber 1010:00 255 0xFF".
        trace(String.format("writeNumber " + odAddress + " %d 0x%X", value, value));
    }

    public void writeFloat(OdAddress odAddress, float value) {
        trace("writeFloat  " + odAddress + value);
    }

    public void readString(OdAddress odAddress) {
        trace("readString " + odAddress.toString());
    }

    public void readArray(OdAddress odAddress) {
        trace("readArray " + odAddress.toString());
    }

    public void readRecord(OdAddress odAddress) {
        trace("readRecord " + odAddress.toString());
    }

    public void writeDomain(OdAddress odAddress, byte[] block) {
        // Only the address is traced; the block content is not part of the message.
        trace("writeDomain " + odAddress.toString());
    }

    public void readDomain(OdAddress odAddress) {
        trace("readDomain " + odAddress.toString());
    }

    /**
     * The prefixed text is sent to the tracers first and then to the log at debug level.
     */
    protected void trace(String msg) {
        String msgWithPrefix = ("OD: ") + msg;
        CommunicationTracing.notifyTracers(msgWithPrefix);
        log.debug(msgWithPrefix);
    }

}
