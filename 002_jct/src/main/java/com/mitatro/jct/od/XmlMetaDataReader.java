package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.od.enums.AccessModifier;
import com.mitatro.jct.od.enums.EntryDataType;
import com.mitatro.jct.od.enums.PdoMappingDirection;
import com.mitatro.jct.od.xml_xstream.Entry;
import com.mitatro.jct.od.xml_xstream.ObjectDictionary;
import com.mitatro.jct.od.xml_xstream.Parser;
import com.mitatro.jct.od.xml_xstream.SubEntry;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * XML reader.
 *
 * It parses the xml string and returns an {@link ObjectDictionaryMetaData}
 * instance
 */
public class XmlMetaDataReader {


  /**
   * OR and IN_UPPERCASE build the error text shared by the enum converters, which report both the
   * raw and the upper-cased input, e.g. "Unknown type: uint8 (or UINT8 in uppercase)."
   */
  private static final String OR = " (or ";
  private static final String IN_UPPERCASE = " in uppercase).";

  /**
   * Parses a {@link File} and returns ObjectDictionary.
   *
   * @param odFile File with od
   * @return Meta data object
   * @throws JctProtocolException on error in parsing process
   */
  public ObjectDictionaryMetaData parse(File odFile)
      throws JctProtocolException {
    try {
      // The file is decoded as UTF-8, so the same file reads the same on every machine.
      String input = FileUtils.readFileToString(odFile, StandardCharsets.UTF_8);
      return parse(input);
    } catch (IOException e) {
      // Read failures are rethrown with the absolute path so the message shows which dictionary
      // file failed.
      throw new JctProtocolException("Failed to parse " + odFile.getAbsolutePath(), e);
    }
  }

  /**
   * Parses a {@link String} and returns parsed XML file.
   *
   * @param input file content
   * @return Meta data object
   * @throws JctProtocolException on error in parsing process
   */
  public ObjectDictionaryMetaData parse(String input)
      throws JctProtocolException {
    ObjectDictionaryMetaData odmd = new ObjectDictionaryMetaData();
    ObjectDictionary dict;
    try {
      // XStream errors are wrapped so callers only have to handle JctProtocolException.
      dict = Parser.parse(input);
    } catch (XStreamException e) {
      throw new JctProtocolException("Failed to parse XML meta data", e);
    }
    for (Entry e : dict.entries) {
      ObjectMetaData omd = new ObjectMetaData();
      // Index and subindex strings are hexadecimal. Any value that cannot be parsed aborts the
      // whole parse, and no partial dictionary is returned.
      omd.setIndex(parseHexString(e.index));
      omd.setName(e.name);
      omd.setPrivate(e.isPrivate);
      omd.setSaveCategory(getRevisedSaveCategoryFromString(e.saveable));
      for (SubEntry se : e.subEntries) {
        EntryMetaData emd = new EntryMetaData();
        emd.setAccessModifier(getAccessModifierFromString(se.access));
        emd.setSubIndex(parseHexString(se.subindex));
        emd.setEntryDataType(getEntryDataTypeFromString(se.dataType));
        emd.setPdoMapping(getPdoMappingFromString(se.pdoMapping));
        emd.setName(se.name);
        // Sub-entries without default values are allowed and simply get none.
        if (se.defaultValues != null) {
          for (com.mitatro.jct.od.xml_xstream.DefaultValue dv : se.defaultValues) {
            String variant = dv.variant;
            // A missing variant is stored under the empty-string key, so it shares one key with an
            // explicitly empty variant.
            if (variant == null) {
              variant = "";
            }
            emd.addDefaultValue(variant, dv.value);
          }
        }
        omd.addEntryMetaData(emd);
      }
      odmd.addObjectMetaData(omd);
    }
    return odmd;
  }

  /**
   * Only a lowercase "0x" prefix is stripped, so "0X1A" reaches parseInt unchanged and fails.
   * Empty text or a value above 7FFFFFFF also fails, and is reported as JctProtocolException.
   */
  private int parseHexString(String in) throws JctProtocolException {
    String toParse = in.startsWith("0x") ? in.substring(2, in.length()) : in;
    try {
      return Integer.parseInt(toParse, 16);
    } catch (NumberFormatException e) {
      throw new JctProtocolException("Cannot parse string as integer: " + toParse, e);
    }
  }

  /**
   * Converts string access modifier to enum value.
   *
   * @param access string representing the value
   * @return Enum value
   * @throws JctProtocolException on unparsable input
   */
  public AccessModifier getAccessModifierFromString(String access) throws JctProtocolException {

    // Matching ignores case. Locale.ENGLISH keeps upper-casing independent of the default locale,
    // which under Turkish would turn "i" into a dotted capital and break "WRITE".
    switch (access.toUpperCase(Locale.ENGLISH)) {
      // READ ONLY
      case "READ ONLY":
      case "READ_ONLY":
        return AccessModifier.READ_ONLY;

      // WRITE ONLY
      case "WRITE ONLY":
      case "WRITE_ONLY":
        return AccessModifier.WRITE_ONLY;

      // READ WRITE
      case "READ/WRITE":
      case "READ WRITE":
      case "READ_WRITE":
        return AccessModifier.READ_WRITE;

      default:
        throw new JctProtocolException(
            "Unknown access modifier: " + access + OR + access.toUpperCase(Locale.ENGLISH)
            + IN_UPPERCASE);
    }
  }

  /**
   * Converts string PdoMappingDirection to enum value.
   *
   * @param pdoMapping string representing the value
   * @return Enum value
   * @throws JctProtocolException on unparsable input
   */
  public PdoMappingDirection getPdoMappingFromString(String pdoMapping)
      throws JctProtocolException {

    // An empty string falls through to NO_PDO. Any other unknown value throws.
    switch (pdoMapping.toUpperCase(Locale.ENGLISH)) {
      // RX
      case "RX_PDO":
      case "RX": {
        return PdoMappingDirection.RX_PDO;
      }

      // TX
      case "TX_PDO":
      case "TX": {
        return PdoMappingDirection.TX_PDO;
      }

      // NO PDO
      case "": {
        // An unset PDO mapping is treated as NO_PDO
      }
      case "NO_PDO": {
        return PdoMappingDirection.NO_PDO;
      }

      default:
        throw new JctProtocolException(
            "Unknown pdoMapping: " + pdoMapping + OR + pdoMapping.toUpperCase(Locale.ENGLISH)
            + IN_UPPERCASE);
    }
  }

  /**
   * Converts string EntryDataType to enum value.
   *
   * @param dataType string representing the value
   * @return Enum value
   * @throws JctProtocolException on unparsable input
   */
  public static EntryDataType getEntryDataTypeFromString(String dataType)
      throws JctProtocolException {

    // Several spellings map to each type, including short aliases such as V2 or X4. Any name not
    // listed throws.
    switch (dataType.toUpperCase(Locale.ENGLISH)) {
      // {@link EntryDataType#U8}
      case "UNSIGNED8":
      case "UNSIGNED08":
        return EntryDataType.U8;

      // {@link EntryDataType#U16}
      case "V2":
      case "UNSIGNED16":
        return EntryDataType.U16;

      // {@link EntryDataType#U32}
      case "V4":
      case "UNSIGNED32":
        return EntryDataType.U32;

      // {@link EntryDataType#S8}
      case "INTEGER8":
      case "INTEGER08":
        return EntryDataType.S8;

      // {@link EntryDataType#S16}
      case "X2":
      case "N2":
      case "INTEGER16":
        return EntryDataType.S16;

      // {@link EntryDataType#S32}
      case "X4":
      case "N4":
      case "INTEGER32":
        return EntryDataType.S32;

      // {@link EntryDataType#BOOL}
      case "BOOLEAN":
      case "BOOL":
        return EntryDataType.BOOL;

      // {@link EntryDataType#REAL32}
      case "REAL32":
        return EntryDataType.REAL32;

      // {@link EntryDataType#STRING}
      case "VISIBLE_STRING":
      case "STRING":
        return EntryDataType.STRING;

      // {@link EntryDataType#OCTET_STRING}
      case "OCTET_STRING":
        return EntryDataType.OCTET_STRING;

      // {@link EntryDataType#DOMAIN}
      case "DOMAIN":
        return EntryDataType.DOMAIN;

      default:
        throw new JctProtocolException(
            "Unknown type: " + dataType + OR + dataType.toUpperCase(Locale.ENGLISH) + IN_UPPERCASE);
    }
  }

  /**
   * Converts string saveCategoryToUpperCase to revised string value.
   *
   * @param saveCategory string representing the value
   * @return revised string value
   * @throws JctProtocolException if the value is null or empty
   */
  public String getRevisedSaveCategoryFromString(String saveCategory)
      throws JctProtocolException {

    // Unlike the other converters, this one rejects empty input instead of giving it a meaning.
    if (saveCategory == null || saveCategory.isEmpty()) {
      throw new JctProtocolException(
          "Invalid save category. Save category cannot be null or empty.");
    }

    // Known categories come back as lower-case canonical names. "FIELDBUS" is an alias of
    // communication and "USER" of customer. Unknown categories pass through upper-cased, e.g.
    // "foo" becomes "FOO".
    String saveCategoryToUpperCase = saveCategory.toUpperCase(Locale.ENGLISH);
    // Check if the save category is no
    if (saveCategoryToUpperCase.equals("NO")) {
      return "no";
    } else if (saveCategoryToUpperCase.equals("COMMUNICATION")
        || saveCategoryToUpperCase.equals("FIELDBUS")) {
      return "communication";
    } else if (saveCategoryToUpperCase.equals("APPLICATION")) {
      return "application";
    } else if (saveCategoryToUpperCase.equals("TUNING")) {
      return "tuning";
    } else if (saveCategoryToUpperCase.equals("CUSTOMER")
        || saveCategoryToUpperCase.equals("USER")) {
      return "customer";
    } else if (saveCategoryToUpperCase.equals("DRIVE")) {
      return "drive";
    } else if (saveCategoryToUpperCase.equals("VERIFY1020")) {
      return "verify1020";
    } else if (saveCategoryToUpperCase.equals("MISC_CONFIG")) {
      return "misc_config";
    } else {
      // Default case
      return saveCategoryToUpperCase;
    }
  }
}
