package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.enums.AccessModifier;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.od.enums.PdoMappingDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves types only from the stored metadata. Addresses missing from it raise
 * JctProtocolException.
 */
public class ObjectDictionaryMetaData implements DataTypeProvider{
    /**
     * A TreeMap keeps objects in ascending index order, and getAllObjects keeps that order.
     */
    private Map<Integer, ObjectMetaData> objectMetaDataMap = new TreeMap<>();
    
    static final int SUBINDEX_FF = 255;
    
    /**
     * Access a copy of the list of all objects in metadata. Changes to the returned 
     * list will not affect the stored object entries. The returned list will not contain
     * the entries for 0xFF ({@link #SUBINDEX_FF}).
     * There are more specialized ways to query the object meta data like:<ul>
     * <li>{@link #getEntryMetaData(OdAddress)}
     * <li>{@link #getObjectMetaData(int)}
     * </ul>
     * 
     * @return A list of all object entries registered for this particular device. The access 
     * to the list itself cannot be used to modify the list contents.
     */   
    public List<ObjectMetaData> getAllObjects(){
        return new ArrayList<ObjectMetaData>(objectMetaDataMap.values());
    }
    
    /**
     * Get the number of objects in object dictionary. The returned number corresponds to the result of 
     * <pre>getAllObjects().size();</pre> but does not create a copy to count.
     * 
     * @return Number of objects
     * @see #getAllObjects()
     */
    public int getNumberOfObjects() {
        return objectMetaDataMap.size();
    }
    
    /**
     * Check, whether a TML variable with given index is known
     * @param index the index of the variable 
     * @return true/false
     */
    public boolean hasIndex(int index) {
        return objectMetaDataMap.containsKey(index);
    }
    
    /**
     * Check, whether a TML variable and subindex is known
     * @param odAddress the address of the variable 
     * @return true/false
     */
    public boolean hasAddress(OdAddress odAddress) {
        // Any lookup failure, whether an unknown index or an unknown subindex, becomes false.
        try {
            getEntryMetaData(odAddress);
            return true;
        } catch(JctProtocolException e) {
            return false;
        }
    }
    
    /**
     * Get the data type for the given od address
     * @param odAddress The address of the entry to obtain the type  
     * @return The type of the subindex
     * @throws JctProtocolException failed to retrieve information
     */
    @Override
    public EntryDataType getDataType(OdAddress odAddress) throws JctProtocolException {
        return getEntryMetaData(odAddress).getEntryDataType();
    }
    
    /**
     * Obtain the metadata for the given address
     * @param odAddress The address to obtain information from
     * @return The entry metadata, if the entry exists.
     * @throws JctProtocolException The entry could not be found
     */
    public EntryMetaData getEntryMetaData(OdAddress odAddress) throws JctProtocolException {
        // The object is looked up first, so subindex 0xFF of an unknown index still throws. For a
        // known index, 0xFF is answered without consulting the stored entries.
        ObjectMetaData objectMetaData = getObjectMetaData(odAddress.getIndex());
        
        if(odAddress.getSubIndex() == SUBINDEX_FF) 
            return getEntryMetaDataForFF();
        
        return objectMetaData.getEntry(odAddress.getSubIndex());
    }
   
    /**
     * Obtain the metadata for an object at the given index
     * @param index The index of the object to access
     * @return Object meta data 
     * @throws JctProtocolException No known metadata for the index
     * @see ObjectDictionaryMetaData#getAllObjects()
     */
    public ObjectMetaData getObjectMetaData(int index) throws JctProtocolException {
        ObjectMetaData md = objectMetaDataMap.get(index);
        if(md==null)
            throw new JctProtocolException(String.format("No metadata available for index %04X", index));
        return md;
    }
    
    /**
     * Add a metadata object to the internal list of data.
     * Consistency is in the scope of the data provider and thus not checked here.
     * @param objectMetaData metadata to add
     */
    void addObjectMetaData(ObjectMetaData objectMetaData) {
        // An object with the same index replaces the earlier one.
        objectMetaDataMap.put(objectMetaData.getIndex(), objectMetaData);
    }

    /**
     * Builds a new instance on each call and never stores it, so it is absent from the object's
     * own entries and from getNumberOfEntries.
     */
    private EntryMetaData getEntryMetaDataForFF() {
        EntryMetaData emd = new EntryMetaData();
        emd.setSubIndex(SUBINDEX_FF);
        emd.setName("Subindex 0xFF");
        emd.setEntryDataType(EntryDataType.U32);
        emd.setAccessModifier(AccessModifier.READ_ONLY);
        emd.setPdoMapping(PdoMappingDirection.NO_PDO);
        return emd;
    }
}
