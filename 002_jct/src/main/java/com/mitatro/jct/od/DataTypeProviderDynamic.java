/*
 * Resolves entry data types at run time by reading type descriptions from the device through the
 * delegate, caching each raw read. getDataType reads subindex 0xFF of the requested index, splits
 * that value into an object code and a type field, and for record objects makes a second read at
 * the index named by the type field. The cache is shared between threads under its own lock and is
 * kept until flushCache is called.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctInvalidAddressException;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.enums.EntryDataType;

import java.util.HashMap;
import java.util.Map;

public class DataTypeProviderDynamic implements DataTypeProvider {
    
    private OdDelegate odDelegate;
    /**
     * Maps each address read to its raw value; only successful reads are stored, so a failed read
     * is retried on the next request.
     */
    private Map<OdAddress, Long> cache = new HashMap<OdAddress, Long>();
    
    
    private static final int SUBINDEX_00 = 0;
    private static final int SUBINDEX_FF = 255;
    
    private static final int OBJECT_CODE_VAR = 7;
    private static final int OBJECT_CODE_ARRAY = 8;
    private static final int OBJECT_CODE_RECORD = 9;
    
    /**
     * Initializes a new instance of {@link DataTypeProviderDynamic}
     * @param odDelegate Delegate to perform object resolution
     * 
     */
    public DataTypeProviderDynamic(OdDelegate odDelegate) {
        this.odDelegate = odDelegate;
    }
    
    /**
     * Flush the internal caches
     */
    public void flushCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
    
    @Override
    public EntryDataType getDataType(OdAddress odAddress) throws JctProtocolException {
        // Subindex 0xFF is answered without any device read.
        if(odAddress.getSubIndex() == SUBINDEX_FF)
            return EntryDataType.U32; // always readonly!!
        
        OdAddress subindex0 = new OdAddress(odAddress.getIndex(), SUBINDEX_FF);

        long valueInFF = readRawNumberWithCache(subindex0); 
        // Example: 0x00123408 gives object code 0x08 and type field 0x1234; bits 24..31 are
        // dropped by the mask.
        long objectCode = (valueInFF & 0xFF);
        long dataType = (valueInFF & 0x00FFFF00) >> 8; // bits 8..23
        
        if(objectCode == OBJECT_CODE_VAR) {
            return EntryDataType.fromCode(dataType);
        }
        if(objectCode == OBJECT_CODE_ARRAY) {
            if(odAddress.getSubIndex() == SUBINDEX_00)
                return EntryDataType.U8;
            else
                return EntryDataType.fromCode(dataType);
        }
        if(objectCode == OBJECT_CODE_RECORD ) {
            if(odAddress.getSubIndex() == SUBINDEX_00)
                return EntryDataType.U8;
            else {
                // For records the type field is an index; the entry at that index with the same
                // subindex holds the type code.
                OdAddress odAddressWithType = new OdAddress((int)dataType, odAddress.getSubIndex());
                long dataTypeFromRecordDefinition = readRawNumberWithCache(odAddressWithType);
                return EntryDataType.fromCode(dataTypeFromRecordDefinition);
            }
        }    
        // Reached for any object code other than 7, 8 or 9.
        throw new JctInvalidAddressException(String.format("Unable to resolve type for %s, valueInFF=%08X", odAddress, valueInFF));
    }
    
    private long readRawNumberWithCache(OdAddress odAddress) throws JctProtocolException {
        long value= 0;
        
        // The lock is not held during the device read, so two threads missing the same address may
        // both read it and the later put wins.
        synchronized (cache) {
            if(cache.containsKey(odAddress)) 
                return cache.get(odAddress);
        }
        
        try {
            value = odDelegate.readRawNumber(odAddress);
        } catch (JctProtocolException | JctResourceException e) {
            // Only the cause's message is carried into the new exception.
            throw new JctProtocolException("Failed to read " + odAddress + ", Cause: " + e.getMessage());
        }
        
        synchronized (cache) {
            cache.put(odAddress, value);
        }
        
        return value;
    }
}
