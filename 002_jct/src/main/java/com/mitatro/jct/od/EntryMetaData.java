package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.enums.AccessModifier;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.od.enums.PdoMappingDirection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * OdAdress Metadata for one address in the object dictionary of a device
 */
public class EntryMetaData {
    private int subIndex;
    private EntryDataType entryDataType;
    private AccessModifier accessModifier;
    private PdoMappingDirection pdoMapping;
    private String name;
    /**
     * Keyed by variant name in natural String order, so a null variant name throws
     * NullPointerException on lookup.
     */
    private Map<String, String> defaultValues = new TreeMap<>();
    public static final String DEFAULT_VARIANT = "";

    /**
     * Access the subindex for this metadata entry
     * @return the subIndex
     */
    public int getSubIndex() {
        return subIndex;
    }

    /**
     * Access the name for this metadata entry
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name for this metadata entry
     * @param name the name
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * Set the subindex for this metadata entry
     * @param subIndex the subIndex to set
     */
    void setSubIndex(int subIndex) {
        // Valid range is 0..255. The builder does not check this until build().
        if(subIndex >= 0 && subIndex < 256) 
            this.subIndex = subIndex;
        else
            throw new JctUncheckedException(String.format("Invalid subIndex: %02X", subIndex));
    }

    /**
     * Access the entryDataType for this metadata entry
     * @return the entryDataType
     */
    public EntryDataType getEntryDataType() {
        return entryDataType;
    }

    /**
     * Set the entryDataType for this metadata entry
     * @param entryDataType the entryDataType to set
     */
    void setEntryDataType(EntryDataType entryDataType) {
        this.entryDataType = entryDataType;
    }

    /**
     * Access the accessModifier for this metadata entry
     * @return the accessModifier
     */
    public AccessModifier getAccessModifier() {
        return accessModifier;
    }

    /**
     * Set the accessModifier for this metadata entry
     * @param accessModifier the accessModifier to set
     */
    void setAccessModifier(AccessModifier accessModifier) {
        this.accessModifier = accessModifier;
    }

    /**
     * Access the pdoMapping for this metadata entry
     * @return the pdoMapping
     */
    public PdoMappingDirection getPdoMapping() {
        return pdoMapping;
    }

    /**
     * Set the pdoMapping for this metadata entry
     * @param pdoMapping the pdoMapping to set
     */
    void setPdoMapping(PdoMappingDirection pdoMapping) {
        this.pdoMapping = pdoMapping;
    }

    
      /**
     * Access the default value of this OD entry, converted to a long value. 
     * A default value must be specified for the selected variant name. 
     * @param variantName The variant name. Character encoding is out of scope
     * @return The default value for the given variant, or an empty optional item in case
     *  the information was not available 
     * @throws JctProtocolException The stored value could not be parsed or converted
     */
    public Optional<Long> getDefaultValueAsLong(String variantName) throws JctProtocolException {
        // entryDataType must be set. The stored string is parsed as decimal, not hex.
        if(!defaultValues.containsKey(variantName))
            return Optional.empty();
        
        String valueAsString =defaultValues.get(variantName);
        long rawValue; 
        try {
            rawValue = Long.parseLong(valueAsString);
        } catch(NumberFormatException nfe) {
            throw new JctProtocolException("Failed to parse value: " + valueAsString);
        }
        // The stored default is the unsigned raw form: for S16, "65535" yields -1, while "-1" is
        // rejected as out of range.
        return Optional.of(DataConverter.rawLongToLong(entryDataType, rawValue)); 
    }
    
    /**
     * Access the default value of this OD entry as string
     * A default value must be specified for the selected variant name. 
     * @param variantName The variant name. Character encoding is out of scope
     * @return The default value for the given variant name, as String
     */
    public Optional<String> getDefaultValueAsString(String variantName) {
        if(!defaultValues.containsKey(variantName))
            return Optional.empty();
    
        // Returned as stored, with no type conversion. A stored null value throws
        // NullPointerException here.
        return Optional.of(defaultValues.get(variantName)); 
    }

    /**
     * Access for metadata internal structure
     * @param variantName the variant name
     * @param value the default value for the variant
     */
    void addDefaultValue(String variantName, String value) {
        // An existing value for the same variant is replaced.
        defaultValues.put(variantName, value);
    }
    
    @Override
    public String toString() {
        // Name and default values are left out.
        return "EntryMetaData [subIndex=" + subIndex + ", entryDataType=" + entryDataType + ", accessModifier="
                + accessModifier + ", pdoMapping=" + pdoMapping + "]";
    }


    /**
     * Builder pattern for {@link EntryMetaData} class, use {@link EntryMetaData#getEntryMetaDataBuilder()}
     * to obtain a builder object and {@link EntryMetaDataBuilder#build()} to create the object
     * 
     */
    public static class EntryMetaDataBuilder {
        private int subIndex;
        private EntryDataType entryDataType;
        private AccessModifier accessModifier;
        private PdoMappingDirection pdoMapping;
        private String name;

        private Map<String, String> defaultValues = new HashMap<>();

        private EntryMetaDataBuilder() {
        }

        public EntryMetaDataBuilder withSubIndex(int subIndex) {
            this.subIndex = subIndex;
            return this;
        }

        public EntryMetaDataBuilder withEntryDataType(EntryDataType entryDataType) {
            this.entryDataType = entryDataType;
            return this;
        }

        public EntryMetaDataBuilder withAccessModifier(AccessModifier accessModifier) {
            this.accessModifier = accessModifier;
            return this;
        }

        public EntryMetaDataBuilder withPdoMapping(PdoMappingDirection pdoMapping) {
            this.pdoMapping = pdoMapping;
            return this;
        }

        public EntryMetaDataBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public EntryMetaDataBuilder withDefaultValues(Map<String, String> defaultValues) {
            // Keeps the caller's map itself, so later addDefaultValue calls write into that map.
            this.defaultValues = defaultValues;
            return this;
        }

        public EntryMetaDataBuilder addDefaultValue(String variant, String value) {
            defaultValues.put(variant, value);
            return this;
        }

        /**
         * Throws JctUncheckedException for a subindex outside 0..255. Default values are copied
         * into the new object, so later builder changes do not reach it. Each call creates a fresh
         * instance.
         */
        public EntryMetaData build() {
            EntryMetaData entryMetaData = new EntryMetaData();
            entryMetaData.setSubIndex(this.subIndex);
            entryMetaData.setEntryDataType(this.entryDataType);
            entryMetaData.setAccessModifier(this.accessModifier);
            entryMetaData.setPdoMapping(this.pdoMapping);
            entryMetaData.setName(this.name);
            this.defaultValues.forEach(entryMetaData::addDefaultValue);

            return entryMetaData;
        }
    }

    /**
     * Each call returns an independent builder with subindex 0 and all other fields null.
     */
    public static EntryMetaDataBuilder getEntryMetaDataBuilder() {
        return new EntryMetaDataBuilder();
    }
}
