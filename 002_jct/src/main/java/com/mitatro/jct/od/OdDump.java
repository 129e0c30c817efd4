/*
 * Produces a text dump of object dictionary values, one "IIII:SS=value" line per entry. Each entry
 * is read through the delegate and formatted by its data type. One variant dumps a caller-supplied
 * address list and asks the delegate's data type provider for each type. The other walks the
 * metadata objects at index 0x1000 and above, using each entry's declared type. An entry that
 * fails to read, or whose type is BOOL or DOMAIN, becomes a comment line and the dump continues. A
 * listener whose accept throws JctAbortException ends the dump.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctAbortException;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;

import java.util.List;
import java.util.Optional;

/**
 * Class for dumping methods.
 */
public class OdDump {

    /**
     * Reads and reformats the given OD addresses, sorted by index and subindex.
     * Objects that cannot be read are marked with a comment line in the dump.
     */
    public static String dumpOd(OdDelegate odDelegate, List<OdAddress> addressesToDump,
                                    Optional<ProgressListener> progressListener) throws JctAbortException {

        StringBuilder sb = new StringBuilder();
        // The total is taken once and used as the denominator for every progress report.
        long amountOfIndexes = addressesToDump.size();
        // Sorts the caller's list in place, so the list must be modifiable and the caller sees the
        // new order. The ordering matches OdAddress.compareTo.
        addressesToDump.sort((address1, address2) -> {
            if (address1.getIndex() < address2.getIndex()) {
                return -1;
            } else if (address1.getIndex() > address2.getIndex()) {
                return 1;
            } else if (address1.getSubIndex() < address2.getSubIndex()) {
                return -1;
            } else if (address1.getSubIndex() > address2.getSubIndex()) {
                return 1;
            } else {
                return 0;
            }
        });
        long progress = 0;
        for (OdAddress odAddress: addressesToDump) {
            String value;
            try {
                // The type lookup sits inside the try, so an address with no known type becomes a
                // comment line instead of ending the dump.
                value = readAndGetOdValueFormatted(odAddress,
                        odDelegate.getDataTypeProvider().getDataType(odAddress), odDelegate);
            } catch (JctProtocolException | JctResourceException e) {
                sb.append(String.format("// The object %04X:%02X is not going to be dumped.%n", odAddress.getIndex(),
                        odAddress.getSubIndex()));
                if(progressListener.isPresent()) {
                    // Progress counts up from 1, failed entries included. For example, three
                    // addresses report 1/3, 2/3 and 3/3.
                    reportProgress(progressListener.get(), ++progress, amountOfIndexes, odAddress);
                }
                continue;
            }
            sb.append(String.format("%04X:%02X=%s%n", odAddress.getIndex(), odAddress.getSubIndex(), value));
            if(progressListener.isPresent()) {
                reportProgress(progressListener.get(), ++progress, amountOfIndexes, odAddress);
            }
        }

        return sb.toString();
    }

    /**
     * Reads and reformats dump directly from the node dedicated OD-range (starting with index 0x1000) as defined in
     * the metaData.
     *
     *
     * @return A String with a dump version of the connected node dictionary
     */
    public static String dumpOd(OdDelegate odDelegate, ObjectDictionaryMetaData objectDictionaryMetaData,
                                    ProgressListener progressListener) throws JctAbortException {
        StringBuilder sb = new StringBuilder();
        List<ObjectMetaData> metaDataList = objectDictionaryMetaData.getAllObjects();

        long progress = 0;
        // Counts only the objects at 0x1000 or higher, the same ones the loop below processes.
        long amountOfIndexes = metaDataList.stream().filter((metaData) -> metaData.getIndex()
                >= 0x1000).toArray().length;
        for (int i = 0; i < metaDataList.size(); i++) {
            ObjectMetaData omd = metaDataList.get(i);
            int index = omd.getIndex();
            if (index >= 0x1000) {
                // Reports before each object rather than after, naming only its subindex-0
                // address. For four objects this gives 0/3, 1/3, 2/3 and 3/3.
                reportProgress(progressListener, progress, amountOfIndexes - 1, new OdAddress(index, 0));
                for (EntryMetaData emd : omd.getAllEntries()) {
                    appendDataString(index, emd, odDelegate, sb);
                }
                ++progress;
            }
        }
        return sb.toString();
  }

    private static void reportProgress(ProgressListener progressListener, long progress, long allProgress,
                                       OdAddress odAddress) throws JctAbortException {

        String message = "Writing out " + odAddress.toString();
        progressListener.accept(new ProgressState(progress, allProgress, message));
    }

    private static void appendDataString(int index, EntryMetaData entryMetaData, OdDelegate odDelegate,
                                         StringBuilder sb) {
        int subIndex = entryMetaData.getSubIndex();

        String value = null;
        try {
            // A failure here affects only this entry; the object's other entries are still dumped.
            value = readAndGetOdValueFormatted(index, entryMetaData, odDelegate);
        } catch (JctResourceException | JctProtocolException e) {
            sb.append(String.format("// The object %04X:%02X is not going to be dumped.%n", index,
                    entryMetaData.getSubIndex()));
            return;
        }
        sb.append(String.format("%04X:%02X=%s%n", index, subIndex, value));
    }

    static String readAndGetOdValueFormatted(int index, EntryMetaData entryMetaData, OdDelegate odDelegate)
            throws JctProtocolException, JctResourceException {
        // The type comes from the metadata entry, not from the delegate's data type provider.
        return readAndGetOdValueFormatted(new OdAddress(index, entryMetaData.getSubIndex()),
                entryMetaData.getEntryDataType(), odDelegate);
    }

    private static String readAndGetOdValueFormatted(OdAddress odAddress, EntryDataType dataType, OdDelegate odDelegate)
            throws JctProtocolException, JctResourceException {
        String returnString = null;
        switch (dataType) {
            case S8:
            case U8:
                long value8 = odDelegate.readNumber(odAddress);
                // The hex part is masked to the type width, so a signed -1 shows as "-1 // 0xFF".
                returnString = String.format("%d // 0x%02X", value8, (int) (value8 & 0xFF));
                break;
            case S16:
            case U16:
                long value16 = odDelegate.readNumber(odAddress);
                returnString = String.format("%d // 0x%04X", value16, (int) (value16 & 0xFFFF));
                break;
            case S32:
            case U32:
                long value32 = odDelegate.readNumber(odAddress);
                // The int cast keeps the low 32 bits, so -1 prints as "-1 // 0xFFFFFFFF".
                returnString = String.format("%d // 0x%08X", value32, (int) (value32 & 0xFFFFFFFF));
                break;
            case REAL32:
                float valueFloat = odDelegate.readFloat(odAddress);
                returnString = String.valueOf(valueFloat);
                break;
            case STRING:
                returnString = odDelegate.readString(odAddress);
                break;
            case OCTET_STRING:
                returnString = odDelegate.readString(odAddress);
                StringBuilder sb = new StringBuilder();
                // Each char becomes at least two hex digits, so "AB" gives "4142". Chars above
                // 0xFF print with more digits.
                for (char c: returnString.toCharArray()) {
                    sb.append(String.format("%02X", (int) c));
                }
                returnString = sb.toString();
                break;
            case BOOL:
                // Both callers catch this exception and write a comment line for the entry
                // instead.
                throw new JctProtocolException("Bool is not implemented");
            case DOMAIN:
                throw new JctProtocolException("Domain objects are not supported and must be filtered by the caller");
        }
        return returnString;
    }

    private OdDump() {
        // Throwing stops instantiation even through reflection.
        throw new AssertionError("Utility class");
    }
}
