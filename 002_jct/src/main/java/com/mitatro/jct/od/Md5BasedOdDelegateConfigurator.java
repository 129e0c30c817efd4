package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;

/**
 * Utility to inject metadata model into a provided odDelegate model
 * The metadata model consists of xml files named by MD5 checksum. The xml is parsed
 * according to mitatro dictionary xml format and the information set up as default structure
 *
 * The utility expects a base directory, which must contain the data for all the controllers
 * that are of interest.
 */

public class Md5BasedOdDelegateConfigurator {
    private OdDelegate odDelegate;
    private File baseDir;
    public enum ReturnCode {SUCCESS, NO_MD5_AVAILABLE, MD5_UNKNOWN };
    
    public Md5BasedOdDelegateConfigurator(File baseDir, OdDelegate odDelegate) {
        this.baseDir = baseDir;
        this.odDelegate = odDelegate;
    }
    
    /**
     * Obtain the MD5 of the xml dictionary of the device and load the matching md5 file 
     * from the baseDir, if present
     * @return result of the configuration attempt
     * @throws JctResourceException Connection refused
     * @throws JctProtocolException Metadata file could not be loaded
     */
    public ReturnCode configure() throws JctResourceException, JctProtocolException {
        // A JctResourceException from any read propagates. Only protocol failures at both indexes
        // lead to NO_MD5_AVAILABLE.
        String md5 = readMd5();
        if(md5 == null)
            return ReturnCode.NO_MD5_AVAILABLE;
        
        // The name is the 32 upper-case hex digits built by readMd5From, so on case-sensitive file
        // systems the files in baseDir need upper-case names.
        File file = new File(baseDir, md5 + ".xml");
        if(file.exists()) {
            ObjectDictionaryMetaData objectDictionaryMetaData;
            try {
                objectDictionaryMetaData = new XmlMetaDataReader().parse(file);
            } catch (JctProtocolException e) {
                throw new JctProtocolException("Failed to load metadata for " + md5, e);
            }
            // The delegate is changed only after a successful parse. On MD5_UNKNOWN or any
            // exception it keeps its previous provider.
            odDelegate.setDataTypeProvider(objectDictionaryMetaData);
            return ReturnCode.SUCCESS;
        }
        return ReturnCode.MD5_UNKNOWN;
    }
    
    /**
     * Read the MD5 checksum from the given index. MD5 is stored in 4 parts read from 0x01..0x04
     * @param index Address to read the MD5 from
     * @return MD5 sum as string
     * @throws JctProtocolException No md5 available at given address
     * @throws JctResourceException Connection refused
     */
    private String readMd5From(int index) throws JctProtocolException, JctResourceException{
        StringBuilder sb = new StringBuilder();
        for(int subindex=1; subindex <= 4; subindex++) {
            final long readout;
            readout = odDelegate.readRawNumber(new OdAddress(index, subindex));
            // Each part is zero-padded to eight hex digits, so four 32-bit parts give 32 digits;
            // e.g. 0xAB becomes 000000AB.
            sb.append(String.format("%08X", readout));
        }
        return sb.toString();
    }
    
    /**
     * Read the MD5 checksum from the list of known addresses. If the first attempt fails, the secondary
     * address is tried too. However, if this also fails, a null value is returned instead of an exception
     * @return MD5 information as String
     * @throws JctResourceException Connection refused
     */
    private String readMd5() throws JctResourceException {
        final int PRIMARY_MD5_OD_INDEX = 0x5FFF;
        final int SECONDARY_MD5_OD_INDEX = 0x3260;
        
        try {
            // A protocol failure on any of the four primary reads discards the partial result and
            // starts over at the secondary index.
            return readMd5From( PRIMARY_MD5_OD_INDEX );
        } catch (JctProtocolException e) {
            try {
                return readMd5From(SECONDARY_MD5_OD_INDEX);
            } catch (JctProtocolException e1) {
                return null;
            }
        }
    }
    
}
