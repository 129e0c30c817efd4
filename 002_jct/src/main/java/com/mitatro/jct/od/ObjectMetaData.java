package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.enums.EntryDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metadata for one object in the object dictionary of a device.
 * Constructor and builder for this object are part of the class. Use {@link ObjectMetaData#getObjectMetaDataBuilder()}
 * to obtain a builder.
 */
public class ObjectMetaData {
    private int index;
    /**
     * Keyed by each entry's own subindex. TreeMap order makes getAllEntries ascending by subindex.
     */
    private Map<Integer, EntryMetaData> entryMetaDataList = new TreeMap<>();
    private String name;
    private String saveCategory; // FIXME: make enum
    private boolean isPrivate;
    
    /**
     * Set name for object
     * @param name the name to set
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * Access name for object
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Add a known entry to the internal list of entries in the model object. 
     * Consistency is in the scope of the data provider and not handled in this method, i.e.,
     * multiple addings will override information in previously stored items!
     * @param emd Metadata to add
     */
    public void addEntryMetaData(EntryMetaData emd) {
        // Replaces any entry already stored under the same subindex.
        entryMetaDataList.put(emd.getSubIndex(), emd);
    }
    
    /**
     * Obtain a datatype for given subindex from meta model.
     * @param subIndex index of the subindex
     * @return type of the subindex
     * @throws JctProtocolException dataType for subIndex not available
     * @see #getEntry(int)
     */
    public EntryDataType getEntryDataType(int subIndex) throws JctProtocolException {
        return getEntry(subIndex).getEntryDataType();
    }

    /**
     * Obtain the entry of given subindex.
     * @param subindex index of the subindex
     * @return metadata of the subindex
     * @throws JctProtocolException data for subIndex not available
     */
    public EntryMetaData getEntry(int subindex) throws JctProtocolException {
        EntryMetaData entryMetaData = entryMetaDataList.get(subindex);
        if(entryMetaData == null)
            throw new JctProtocolException(String.format("Entry 0x%02X doesn't exist in object 0x%04X", subindex, this.index));
        return entryMetaData;
    }
    
    /**
     * Access the index of this object
     * @return the index
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * Set the index of this object
     * @param index the index to set
     */
    void setIndex(int index) {
        // Valid range is 1..65535, so 0 is rejected.
        if(index < 1 || index > 65535)
            throw new JctUncheckedException(String.format("Invalid index: 0x%04X", index));
        this.index = index;
    }

    /**
     * Get the number of stored entries for this object.
     * @return the number of entries
     */
    public int getNumberOfEntries() {
        return entryMetaDataList.size();
    }
    
    /**
     * Access a copy of the internal list of entries.
     * @return A list of all entries for this object. The access 
     * to the list itself cannot be used to modify the list contents.
     */
    public List<EntryMetaData> getAllEntries(){
        // A new list holding the same entry objects. The entries themselves are shared, not
        // copied.
        return new ArrayList<EntryMetaData>(entryMetaDataList.values());
    }
    
    /**
     * Check, whether an entry with given subindex is known
     * @param subindex the subindex of the variable 
     * @return true/false
     */
    public boolean hasSubindex(int subindex) {
        return entryMetaDataList.containsKey(subindex);
    }
    
    /**
     * Access indicator for private objects
     * @return the isPrivate
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * For private objects, set the flag
     * @param isPrivate the isPrivate to set
     */
    void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Access the save category. May be empty
     * @return the saveCategory
     */
    public String getSaveCategory() {
        // Null until set. The builder passes null when withSaveCategory is not called.
        return saveCategory;
    }

    /**
     * Set the save category.
     * @param saveCategory the saveCategory to set
     */
    void setSaveCategory(String saveCategory) {
        this.saveCategory = saveCategory;
    }

    /**
     * Builder pattern for {@link ObjectMetaData} class, use {@link ObjectMetaData#getObjectMetaDataBuilder()}
     * to obtain a builder object and {@link ObjectMetaDataBuilder#build()} to create the object
     * 
     */
    public static class ObjectMetaDataBuilder {
        private int index;
        /**
         * build() ignores the map keys and stores each entry under its own subindex.
         */
        private Map<Integer, EntryMetaData> entryMetaDataList = new HashMap<>();
        private String name;
        private String saveCategory; // FIXME: make enum
        private boolean isPrivate;
       
        private ObjectMetaDataBuilder() {
        }
        
        public ObjectMetaDataBuilder withIndex(int index) {
            this.index = index;
            return this;
        }
        public ObjectMetaDataBuilder withEntryMetaDataList(Map<Integer, EntryMetaData> entryMetaDataList){
            // Keeps the caller's map itself, so later addEntryMetaData calls write into it.
            this.entryMetaDataList = entryMetaDataList;
            return this;
        }
        public ObjectMetaDataBuilder addEntryMetaData(EntryMetaData entryMetaData){
            this.entryMetaDataList.put(entryMetaData.getSubIndex(), entryMetaData);
            return this;
        }
        public ObjectMetaDataBuilder withName(String name){
            this.name = name;
            return this;
        }
        public ObjectMetaDataBuilder withSaveCategory(String saveCategory){
            this.saveCategory = saveCategory;
            return this;
        }
        public ObjectMetaDataBuilder withIsPrivate(boolean isPrivate){
            this.isPrivate = isPrivate;
            return this;
        }
        
        /**
         * Throws JctUncheckedException for an index outside 1..65535. Entries are copied into the
         * object's own map, so later builder changes do not affect it. If two map values share a
         * subindex, HashMap iteration order decides which one survives.
         */
        public ObjectMetaData build() {
            ObjectMetaData objectMetaData = new ObjectMetaData();
            objectMetaData.setIndex(this.index);
            objectMetaData.setName(this.name);
            objectMetaData.setSaveCategory(this.saveCategory);
            objectMetaData.setPrivate(this.isPrivate);

            this.entryMetaDataList
                    .forEach( (subIndex, metaData) -> objectMetaData.addEntryMetaData(metaData));
            return objectMetaData;
        }
    }

    /**
     * Each call returns an independent builder with index 0, so withIndex is required before
     * build().
     */
    public static ObjectMetaDataBuilder getObjectMetaDataBuilder() {
        return new ObjectMetaDataBuilder();
    }
}
