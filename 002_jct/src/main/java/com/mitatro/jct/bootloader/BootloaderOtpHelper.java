/*
 * Writes device identity values (serial number, MAC address, product code, hardware group and
 * hardware revision) into one-time-programmable memory through a BootloaderDelegate. The typed
 * write methods turn their value into a fixed-size byte block and pass it to writeBytesToOtp.
 * writeBytesToOtp resolves the byte offset for the data type and slot and hands offset and bytes
 * to the delegate. The offset table is static, so all instances share it, and it is filled on the
 * first lookup.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.ArrayUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BootloaderOtpHelper {
    
    private final Log log = LogFactory.getLog(getClass());

    private BootloaderDelegate bootloaderDelegate;
    
    public BootloaderOtpHelper(BootloaderDelegate bootloaderDelegate){
        this.bootloaderDelegate = bootloaderDelegate;
    }
    
    public void writeSerialNumber(Slot slot, String serialNumber) throws JctProtocolException, JctResourceException {
        log.debug("Write Serial Number " + serialNumber + " to OTP Slot" + slot.n);
        // Encoding as US-ASCII replaces any non-ASCII character with '?', so every character
        // becomes exactly one byte and the length check counts characters.
        byte[] data = serialNumber.getBytes(StandardCharsets.US_ASCII);
        if (data.length > 28){
            throw new JctProtocolException("The serial number is to long. Max length is 28");
        }
        // The value is right-aligned in a 28-byte field padded with ASCII spaces (0x20), matching
        // the 28-byte gap between serial offsets 16 and 44; for example "ABC" lands at indices
        // 25..27 and indices 0..24 stay spaces.
        byte[] dataWithPadding = new byte[28];
        for (int i = 0; i < dataWithPadding.length; i++) {
            dataWithPadding[i] = 0x20;
        }
        for (int i = 0; i < data.length; i++) {
            dataWithPadding[dataWithPadding.length-data.length+i] = data[i];
        }
        writeBytesToOtp(OtpDataType.SERIAL_NUMBER, slot, dataWithPadding);
    }
    
    public void writeMacAddress(Slot slot, MacAddress macAddress) throws JctProtocolException, JctResourceException {
        log.info("Write Mac-Address: "+macAddress);
        // The 8-byte block matches the spacing of MAC offsets 0 and 8: the six address bytes are
        // split into two groups of three, each followed by 0xff, so 00:11:22:33:44:55 is stored as
        // 00 11 22 FF 33 44 55 FF.
        byte[] macDataWtihPadding = new byte[8];
        byte[] bytes = macAddress.toBytes();
        macDataWtihPadding[0] = bytes[0];
        macDataWtihPadding[1] = bytes[1];
        macDataWtihPadding[2] = bytes[2];
        macDataWtihPadding[3] = (byte) 0xff;
        macDataWtihPadding[4] = bytes[3];
        macDataWtihPadding[5] = bytes[4];
        macDataWtihPadding[6] = bytes[5];
        macDataWtihPadding[7] = (byte) 0xff;
        writeBytesToOtp(OtpDataType.MAC, slot, macDataWtihPadding);
        log.info("Write Mac-Address successfully");
    }

    private void writeIntToOtp(Slot slot, long data, OtpDataType type) throws JctProtocolException, JctResourceException {
        // Accepts 0..4294967295 (2^32-1); the int cast keeps the low 32 bits, so 4294967295 is
        // passed on as -1 with the same bit pattern.
        if(data<0 || data>4294967295L) {
            throw new JctUncheckedException("The long value provided '"+data+"' is not a valid value for an unsigned 32bit integer");
        }
        byte[] dataInBytes = ArrayUtil.intToBytes((int)data);
        writeBytesToOtp(type, slot, dataInBytes);
    }

    public void writeProductCode(Slot slot, long productCode) throws JctProtocolException, JctResourceException {
        writeIntToOtp(slot, productCode, OtpDataType.PRODUCT_CODE);
    }

    public void writeHardwareGroup(Slot slot, long hardwareGroup) throws JctProtocolException, JctResourceException {
        writeIntToOtp(slot, hardwareGroup, OtpDataType.HARDWARE_GROUP);
    }

    /**
     * Stored under the HARDWARE_VERSION entry, i.e. offsets 76, 84 or 92 depending on the slot.
     */
    public void writeHardwareRevision(Slot slot, long hardwareRevision) throws JctProtocolException, JctResourceException {
        writeIntToOtp(slot, hardwareRevision, OtpDataType.HARDWARE_VERSION);
    }

    public void writeBytesToOtp(OtpDataType type, Slot slot, byte[] data) throws JctProtocolException, JctResourceException {
        // The offset is resolved first, so an unmapped type/slot pair throws before anything is
        // logged or sent to the delegate.
        int offset = getOtpOffset(type, slot);
        log.debug("Write to OTP " + ArrayUtil.toString(data, " "));
        getBootloaderDelegate().writeToOtp(offset, data);
    }

    /**
     * Slot numbers are 1-based; writeSerialNumber logs the raw number n.
     */
    public static enum Slot {
        SLOT_1(1),
        SLOT_2(2),
        SLOT_3(3);
        
        private int n;
        
        private Slot(int n){
            this.n = n;
        }
        
        public int toInt() {
            return n;
        }

    }

    /**
     * OtpParameter does not override equals or hashCode, so this set works as a plain collection
     * that is searched linearly and does not merge duplicate entries.
     */
    private static Set<OtpParameter> otpOffsets = new HashSet<>();

    /**
     * Linear search over the table, e.g. (SERIAL_NUMBER, SLOT_2) returns 44; slots 1 and 2 of MAC
     * and serial occupy 0..71, product code and hardware version pairs start at 72, slot 3 MAC and
     * serial start at 96 and 104, and hardware groups start at 132.
     */
    public static int getOtpOffset(OtpDataType type, Slot slot){
        // The table is filled lazily on the first call and reused afterwards.
        if(otpOffsets.isEmpty()){
            otpOffsets.add(new OtpParameter(OtpDataType.MAC, Slot.SLOT_1, 0));
            otpOffsets.add(new OtpParameter(OtpDataType.MAC, Slot.SLOT_2, 8));
            otpOffsets.add(new OtpParameter(OtpDataType.SERIAL_NUMBER, Slot.SLOT_1, 16));
            otpOffsets.add(new OtpParameter(OtpDataType.SERIAL_NUMBER, Slot.SLOT_2, 44));
            otpOffsets.add(new OtpParameter(OtpDataType.PRODUCT_CODE, Slot.SLOT_1, 72));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_VERSION, Slot.SLOT_1, 76));
            otpOffsets.add(new OtpParameter(OtpDataType.PRODUCT_CODE, Slot.SLOT_2, 80));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_VERSION, Slot.SLOT_2, 84));
            otpOffsets.add(new OtpParameter(OtpDataType.PRODUCT_CODE, Slot.SLOT_3, 88));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_VERSION, Slot.SLOT_3, 92));
            otpOffsets.add(new OtpParameter(OtpDataType.MAC, Slot.SLOT_3, 96));
            otpOffsets.add(new OtpParameter(OtpDataType.SERIAL_NUMBER, Slot.SLOT_3, 104));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_GROUP, Slot.SLOT_1, 132));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_GROUP, Slot.SLOT_2, 136));
            otpOffsets.add(new OtpParameter(OtpDataType.HARDWARE_GROUP, Slot.SLOT_3, 140));
        }
        for (OtpParameter otpParameter : otpOffsets) {
            if(otpParameter.type==type && otpParameter.slot==slot){
                return otpParameter.offset;
            }
        }
        // The table holds all 15 combinations of the five types and three slots, so this is
        // reached only for a null type or slot.
        throw new JctUncheckedException("The offset for the OTP type "+type+" and slot "+slot+" could not be found.");
    }
    
    public static enum OtpDataType {
        MAC,
        SERIAL_NUMBER,    
        PRODUCT_CODE,
        HARDWARE_VERSION,
        HARDWARE_GROUP  
    }
    
    private static class OtpParameter {
        OtpDataType type;
        Slot slot;
        int offset;
        
        private OtpParameter(OtpDataType type, Slot slot, int offset){
            this.type = type;
            this.slot = slot;
            this.offset = offset;
        }
    }

    public BootloaderDelegate getBootloaderDelegate() {
        return bootloaderDelegate;
    }

}
