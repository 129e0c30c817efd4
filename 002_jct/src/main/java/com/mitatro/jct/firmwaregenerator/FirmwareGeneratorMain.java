/*
 * Builds the generator's settings and runs one generation against a keychanger on a serial port.
 * main turns the arguments into an ArgumentOptions and exits with -1 if there is none. Otherwise
 * it opens the port, hands the options to FirmwareFileGenerator, and frees the port in every case.
 * parseInputParameter registers every option through createOptions and parses the arguments. It
 * then either prints help, loads an ini file, or converts each option value in
 * parseCommandLineOptions. Numbered controller options (layoutN, flashaddressN, inputfileN) are
 * gathered in ascending order. Any value that fails to convert is reported on stderr and yields an
 * empty result.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychangeFieldbus;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The main class of the firmware generator.
 */
public class FirmwareGeneratorMain {

  /**
   * The steps must run in this order: parse the options, open the keychanger port, generate the
   * output, then free the port. Freeing is in a finally block, so the port is released even when
   * generation throws.
   */
  public static void main( String[] args ) throws JctResourceException, JctProtocolException, IOException {
    Optional<ArgumentOptions> optArgOpts = parseInputParameter( args );
    // System.exit ends the JVM, so the get() below is reached only when parsing produced options.
    if ( !optArgOpts.isPresent() ) {
      System.exit( -1 );
    }
    ArgumentOptions argumentOptions = optArgOpts.get();

    SerialPortProxy keychangerSerialPortProxy = openKeychangerConnection( argumentOptions );
    BootloaderKeychange keychanger = new BootloaderKeychangeFieldbus( keychangerSerialPortProxy, null );
    FirmwareFileGenerator ffg = new FirmwareFileGenerator( keychanger );
    try {
      ffg.generateFirmwareFile( argumentOptions );
    }
    finally {
      try {
        // A JctResourceException from freeing the port is swallowed. Because of this, it cannot
        // replace an exception already thrown by generateFirmwareFile.
        SerialPortManager.getInstance().free( keychangerSerialPortProxy );
      }
      catch ( JctResourceException e ) {
        // ignore
      }
    }

  }

  /**
   * Shared suffix for every "can't be converted" error message printed by parseCommandLineOptions.
   */
  private static final String CAN_T_BE_CONVERTED_TO_A_NUMBER = " can't be converted to a number.";

  /**
   * These option names are used both to register options and to query the parsed CommandLine. The
   * numbered variants append the controller number, e.g. "layout3" or "flashaddress12".
   */
  private static final String CMD_HELP = "help";
  private static final String CMD_INPUT_FILE = "inputfile";
  private static final String CMD_LAYOUT = "layout";
  private static final String CMD_INI_FILE = "ini";
  private static final String CMD_OUTPUT_FILE = "outputfile";
  private static final String CMD_DATAFLASH_FILE = "dataflashfile";
  private static final String CMD_ESI_BIN_FILE = "esibinfile";
  private static final String CMD_ESI_BIN_PRODUCT_CODE = "esibinproductcode";
  private static final String CMD_EEPROM_BIN_FILE = "eeprombinfile";
  private static final String CMD_EEPROM_BIN_PRODUCT_CODE = "eeprombinproductcode";
  private static final String CMD_OUTPUT_FILE_DATAFLASH_ONLY = "outputfiledfonly";
  private static final String CMD_KEY_FILE = "keyfile";
  private static final String CMD_SELECT_MASTER_KEY = "selectmasterkey";
  private static final String CMD_COM = "com";
  private static final String CMD_FLASH_ADDRESS = "flashaddress";
  private static final String CMD_DISPLAY = "display";
  private static final String CMD_PRODUCT_LIST = "productlist";
  private static final String CMD_HARDWARE_GROUP_LIST = "hwgrouplist";
  private static final String CMD_FIELD_BUSES = "fieldbuses";
  private static final String CMD_MASS_STORAGE = "massstorage";
  private static final String CMD_BL_VERSION = "blversion";
  private static final String CMD_EEPROM_BLOCK_SIZE = "eepromblocksize";
  private static final String CMD_FLASHLAYOUT_FILE = "flashlayoutfile";

  /**
   * Numbered options are registered only for 1 to 99. A name such as "layout100" is therefore
   * unknown to the parser. It fails parsing and ends up as the JctUncheckedException thrown below.
   */
  private static final int MAX_CONTROLLER_NUMBER = 99;

  /**
   * Parses the command line options, or the ini file given by them.
   *
   * @param args The command line arguments
   * @return Returns the filled {@link ArgumentOptions} instance. Empty if there was an
   *         error or an help request.
   * @throws JctResourceException
   */
  static Optional<ArgumentOptions> parseInputParameter( String[] args ) throws JctResourceException {

    Options options = createOptions();
    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = null;

    try {
      // MissingOptionException extends ParseException, so it must be caught first. It is reported
      // on stderr and returned as empty, while every other parse failure becomes an unchecked
      // exception.
      cmd = parser.parse( options, args );
    }
    catch ( MissingOptionException e ) {
      System.err.println( e.getMessage() );
      return Optional.empty();
    }
    catch ( ParseException e ) {
      throw new JctUncheckedException( "The parsing of the options failed", e );
    }

    // Help is checked before the ini file, so "-h" wins even when an ini file is given. Returning
    // empty makes main exit with -1 after printing.
    if ( cmd.hasOption( CMD_HELP ) ) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp( "java -jar firmwareGenenerator ", options );
      return Optional.empty();
    }

    // With an ini file, every other command-line option is ignored. Whatever IniParser returns,
    // including empty, is passed straight back.
    if ( cmd.hasOption( CMD_INI_FILE ) ) {
      File iniFile = new File( cmd.getOptionValue( CMD_INI_FILE ) );
      return IniParser.parseIniFile( iniFile );
    }

    return parseCommandLineOptions( cmd );
  }

  /**
   * This method creates all options for the command line arguments
   */
  static Options createOptions() {
    Options options = new Options();
    // Only help gets a separate short name "h". Every other option uses its full name as the
    // option name, so it is given as e.g. "-outputfile out.bin". hasOption looks it up by that
    // same name.
    options.addOption( "h", CMD_HELP, false, "this help" );
    Option inputFileOption =
        new Option( CMD_INPUT_FILE, true, "name + directory of the firmware binary input file" );
    options.addOption( inputFileOption );
    Option outputFileOption =
        new Option( CMD_OUTPUT_FILE, true, "name + directory of the firmware output file" );
    options.addOption( outputFileOption );
    options.addOption( CMD_INI_FILE,
                       true,
                       "name + directory of an ini file, this option makes all other options obsolete" );
    options.addOption( CMD_DATAFLASH_FILE,
                       true,
                       "name + directory of the dataflash input file" );
    options.addOption( CMD_ESI_BIN_FILE, true, "name + directory of the esi bin input file" );
    options.addOption( CMD_ESI_BIN_PRODUCT_CODE,
                       true,
                       "number of the product code of the esi bin file" );
    options.addOption( CMD_EEPROM_BIN_FILE, true, "name + directory of the eeprom bin input file" );
    options.addOption( CMD_EEPROM_BIN_PRODUCT_CODE,
                       true,
                       "number of the product code of the eeprom bin file" );
    // The multiple-of-64 rule stated here is enforced later, in parseCommandLineOptions.
    options.addOption( CMD_EEPROM_BLOCK_SIZE,
                       true,
                       "eeprom block size. Block size for eeprom data blocks to be written. "
                       + "Block size needs to be a multiple of 64." );
    options.addOption( CMD_OUTPUT_FILE_DATAFLASH_ONLY,
                       true,
                       "name + directory of the firmware output file with dataflash only data" );
    options.addOption( CMD_KEY_FILE,
                       true,
                       "name + directory of the key file for the encryption" );
    options.addOption( CMD_SELECT_MASTER_KEY, true, "select masterkey e.g. 0 or 1" );
    options.addOption( CMD_COM, true, "com port for Keychanger e.g. COM9" );
    options.addOption( CMD_FLASH_ADDRESS, true, "application start address e.g. 0x08020000" );
    options.addOption( CMD_DISPLAY,
                       true,
                       "display text for Nanoflash e.g. 'N5 W005 REVDEV-26-826-1-B61297'" );
    options.addOption( CMD_PRODUCT_LIST,
                       true,
                       "products which are supported. Products are seperated with ','. "
                       + "E.g. '1,5,7' for supported products 1,5 & 7" );
    options.addOption( CMD_HARDWARE_GROUP_LIST,
                       true,
                       "hw groups which are supported. HW groups are seperated with ','. "
                       + "E.g. '2,6,8' for supported hw groups 2,6 & 8" );
    options.addOption( CMD_FIELD_BUSES,
                       true,
                       "field buses which are supported. "
                       + "It is only one integer (4 bytes) which is encoded according to OD 2101h" );
    options.addOption( CMD_MASS_STORAGE, true, "mass storage or not. Default is false" );
    options.addOption( CMD_BL_VERSION,
                       true,
                       "bootloader version. Older bootloader need differently encoded command header versions." );
    options.addOption( CMD_FLASHLAYOUT_FILE,
                       true,
                       "Loads flashlayout addresses from json file" );
    options.addOption( CMD_LAYOUT, true, "Layout name for Controller" );

    // Three numbered options are registered per controller, 297 in all, alongside the unnumbered
    // layout, flashaddress and inputfile options.
    for ( int i = 1; i <= MAX_CONTROLLER_NUMBER; i++ ) {
      options.addOption( CMD_LAYOUT + i, true, "Layout name for Controller " + i );
      options.addOption( CMD_FLASH_ADDRESS + i, true, "Start Address for Controller " + i );
      options.addOption( CMD_INPUT_FILE + i, true, "Hex-File name " + i );

    }

    return options;
  }

  /**
   * Converts the parsed options into ArgumentOptions one group at a time. It returns empty at the
   * first value that fails to convert or when no output file is set. Options that are absent leave
   * the matching ArgumentOptions field unset.
   */
  private static Optional<ArgumentOptions> parseCommandLineOptions( CommandLine commandLine ) {
    ArgumentOptions argumentOptions = new ArgumentOptions();
    ArrayList<File> sourceFileList = new ArrayList<>();
    // The unnumbered input file comes first, then inputfile1, inputfile2 and so on. The loop stops
    // at the first missing number, so giving inputfile1 and inputfile3 without inputfile2 keeps
    // only inputfile1.
    if ( commandLine.hasOption( CMD_INPUT_FILE ) ) {
      sourceFileList.add( new File( commandLine.getOptionValue( CMD_INPUT_FILE ) ) );
    }
    for ( int fileNumber = 1; commandLine.hasOption( CMD_INPUT_FILE + fileNumber ); fileNumber++ ) {
      sourceFileList.add( new File( commandLine.getOptionValue( CMD_INPUT_FILE + fileNumber ) ) );
    }
    argumentOptions.setFirmwareFiles( sourceFileList );

    if ( commandLine.hasOption( CMD_FLASHLAYOUT_FILE ) ) {
      argumentOptions.setFlashLayoutFile( new File( commandLine.getOptionValue( CMD_FLASHLAYOUT_FILE ) ) );
    }

    // Layouts are collected the same way as input files but independently. Nothing here checks
    // that the file, layout and address lists have the same length.
    ArrayList<String> layoutList = new ArrayList<>();
    if ( commandLine.hasOption( CMD_LAYOUT ) ) {
      layoutList.add( commandLine.getOptionValue( CMD_LAYOUT ) );
    }
    for ( int layoutNumber = 1; commandLine.hasOption( CMD_LAYOUT + layoutNumber ); layoutNumber++ ) {
      layoutList.add( commandLine.getOptionValue( CMD_LAYOUT + layoutNumber ) );
    }
    argumentOptions.setLayouts( layoutList );

    // Addresses are read as hexadecimal into a long, so values above 0x7FFFFFFF fit. For example,
    // "0x08020000" is normalized to "08020000" and parsed as 134348800.
    ArrayList<Long> flashAdresses = new ArrayList<>();
    if ( commandLine.hasOption( CMD_FLASH_ADDRESS ) ) {
      try {
        String flashAddressString = normalizeHexString( commandLine.getOptionValue( CMD_FLASH_ADDRESS ) );
        flashAdresses.add( Long.parseLong( flashAddressString, 16 ) );
      }
      catch ( NumberFormatException e ) {
        System.err
            .println( "The flash address (hexadecimal) "
                      + commandLine.getOptionValue( CMD_FLASH_ADDRESS )
                      + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
    }
    int controllerStartAddressCounter = 1;
    // The counter advances only after a successful parse. Collection therefore stops at the first
    // gap in the numbering or returns empty at the first bad address.
    while ( commandLine.hasOption( CMD_FLASH_ADDRESS + controllerStartAddressCounter ) ) {
      try {
        String flashAddressString = normalizeHexString( commandLine.getOptionValue( CMD_FLASH_ADDRESS + controllerStartAddressCounter ) );
        flashAdresses.add( Long.parseLong( flashAddressString, 16 ) );
        ++controllerStartAddressCounter;
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The flash address (hexadecimal) "
                            + commandLine.getOptionValue( CMD_FLASH_ADDRESS
                                                          + controllerStartAddressCounter )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
    }
    argumentOptions.setFlashAddresses( flashAdresses );


    // The output file is the only setting this method requires. It is checked after the file,
    // layout and address lists, so a bad address is reported before a missing output file.
    if ( commandLine.hasOption( CMD_OUTPUT_FILE ) ) {
      argumentOptions.setOutputFile( new File( commandLine.getOptionValue( CMD_OUTPUT_FILE ) ) );
    }
    else {
      System.err.println( "No output file set, use \"-h\" option for help." );
      return Optional.empty();
    }

    if ( commandLine.hasOption( CMD_DATAFLASH_FILE ) ) {
      argumentOptions.setDataFlashFile( new File( commandLine.getOptionValue( CMD_DATAFLASH_FILE ) ) );
    }
    if ( commandLine.hasOption( CMD_KEY_FILE ) ) {
      argumentOptions.setKeyFile( new File( commandLine.getOptionValue( CMD_KEY_FILE ) ) );
    }
    // The esi bin file is taken only when both the file and its product code are present. Either
    // one alone is ignored without a message. The map then holds exactly that one entry.
    if ( commandLine.hasOption( CMD_ESI_BIN_FILE )
         && commandLine.hasOption( CMD_ESI_BIN_PRODUCT_CODE ) ) {
      Integer productCode;
      try {
        productCode = Integer.parseInt( commandLine.getOptionValue( CMD_ESI_BIN_PRODUCT_CODE ) );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The esi bin product code "
                            + commandLine.getOptionValue( CMD_ESI_BIN_PRODUCT_CODE )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      File binFile = new File( commandLine.getOptionValue( CMD_ESI_BIN_FILE ) );
      Map<Integer, File> tmpMap = new HashMap<>();
      tmpMap.put( productCode, binFile );
      argumentOptions.setEsiBinFileMap( tmpMap );
    }
    // Handled the same way as the esi bin pair: both options are needed, and the map holds a
    // single product code to file entry.
    if ( commandLine.hasOption( CMD_EEPROM_BIN_FILE )
         && commandLine.hasOption( CMD_EEPROM_BIN_PRODUCT_CODE ) ) {
      Integer productCode;
      try {
        productCode = Integer.parseInt( commandLine.getOptionValue( CMD_EEPROM_BIN_PRODUCT_CODE ) );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The eeprom bin product code "
                            + commandLine.getOptionValue( CMD_EEPROM_BIN_PRODUCT_CODE )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      File binFile = new File( commandLine.getOptionValue( CMD_EEPROM_BIN_FILE ) );
      Map<Integer, File> tmpMap = new HashMap<>();
      tmpMap.put( productCode, binFile );
      argumentOptions.setEepromBinFileMap( tmpMap );
    }
    if ( commandLine.hasOption( CMD_EEPROM_BLOCK_SIZE ) ) {
      String eepromBlockSizeString = commandLine.getOptionValue( CMD_EEPROM_BLOCK_SIZE );
      int eepromBlockSize;
      try {
        eepromBlockSize = Integer.parseInt( eepromBlockSizeString );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The eeprom block size "
                            + eepromBlockSizeString
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      // For example, 128 passes, while 100 is rejected because 100 % 64 is 36. A value of 0 also
      // passes this check.
      if ( eepromBlockSize % 64 != 0 ) {
        System.err.println( "The eeprom block size " + eepromBlockSizeString + " needs to be a multiple of 64." );
        return Optional.empty();
      }
      argumentOptions.setEepromBlockSize( eepromBlockSize );
    }
    if ( commandLine.hasOption( CMD_OUTPUT_FILE_DATAFLASH_ONLY ) ) {
      argumentOptions.setOutputFileDataFlashOnly( new File( commandLine.getOptionValue( CMD_OUTPUT_FILE_DATAFLASH_ONLY ) ) );
    }
    if ( commandLine.hasOption( CMD_SELECT_MASTER_KEY ) ) {
      // Any integer is accepted as the master key index; no range is checked here.
      int masterKey = 0;
      try {
        masterKey = Integer.parseInt( commandLine.getOptionValue( CMD_SELECT_MASTER_KEY ) );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The master key "
                            + commandLine.getOptionValue( CMD_SELECT_MASTER_KEY )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      argumentOptions.setSelectedMasterKey( masterKey );
    }
    if ( commandLine.hasOption( CMD_COM ) ) {
      argumentOptions.setComPort( commandLine.getOptionValue( CMD_COM ) );
    }

    if ( commandLine.hasOption( CMD_DISPLAY ) ) {
      argumentOptions.setDisplayedText( commandLine.getOptionValue( CMD_DISPLAY ) );
    }
    if ( commandLine.hasOption( CMD_PRODUCT_LIST ) ) {
      argumentOptions.setProductList( commandLine.getOptionValue( CMD_PRODUCT_LIST ) );
    }
    if ( commandLine.hasOption( CMD_HARDWARE_GROUP_LIST ) ) {
      argumentOptions.setHardwareGroupList( commandLine.getOptionValue( CMD_HARDWARE_GROUP_LIST ) );
    }
    // The field bus value is hexadecimal with an optional lower-case "0x" prefix. Parsing into a
    // long lets all 32 bits fit, e.g. "0xFFFFFFFF" gives 4294967295.
    if ( commandLine.hasOption( CMD_FIELD_BUSES ) ) {
      String fieldBusEncodingString = commandLine.getOptionValue( CMD_FIELD_BUSES );
      fieldBusEncodingString = normalizeHexString( fieldBusEncodingString );
      long fieldBusEncoding;
      try {
        fieldBusEncoding = Long.parseLong( fieldBusEncodingString, 16 );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The field bus encoding "
                            + commandLine.getOptionValue( CMD_FIELD_BUSES )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      argumentOptions.setFieldBusEncoding( fieldBusEncoding );
    }
    if ( commandLine.hasOption( CMD_MASS_STORAGE ) ) {
      String massStorageString = commandLine.getOptionValue( CMD_MASS_STORAGE );
      // Boolean.valueOf returns true only for "true" in any letter case. Any other text, such as
      // "yes" or "1", becomes false.
      Boolean massStorage = Boolean.valueOf( massStorageString );
      if ( massStorage == null ) {
        System.err.println( "The mass storage option "
                            + commandLine.getOptionValue( CMD_MASS_STORAGE )
                            + " can't be converted to a boolean." );
        return Optional.empty();
      }
      argumentOptions.setMassStorage( massStorage );
    }
    // The bootloader version is read as a decimal integer with no range check here.
    if ( commandLine.hasOption( CMD_BL_VERSION ) ) {
      String blVersionString = commandLine.getOptionValue( CMD_BL_VERSION );
      int blVersion;
      try {
        blVersion = Integer.parseInt( blVersionString );
      }
      catch ( NumberFormatException e ) {
        System.err.println( "The bootloader version "
                            + commandLine.getOptionValue( CMD_BL_VERSION )
                            + CAN_T_BE_CONVERTED_TO_A_NUMBER );
        return Optional.empty();
      }
      argumentOptions.setBootloaderVersion( blVersion );
    }
    return Optional.of( argumentOptions );
  }

  /**
   * Strips only a lower-case "0x" prefix. "0x1F" becomes "1F", while "0X1F" is left as is, so a
   * later base-16 parse fails on the 'X'. Text without a prefix is returned unchanged.
   */
  static String normalizeHexString( String stringValue ) {
    if ( stringValue.startsWith( "0x" ) ) {
      return stringValue.substring( 2, stringValue.length() );
    }
    return stringValue;
  }


  /**
   * Requests the configured COM port from SerialPortManager with fixed settings for the
   * keychanger. These are 19200 baud, 8 data bits, 1 stop bit, even parity, and the KEY_CHANGER
   * transport. The returned proxy must be handed back through SerialPortManager.free, as main
   * does.
   */
  private static SerialPortProxy openKeychangerConnection( ArgumentOptions argumentOptions )
      throws JctResourceException, JctProtocolException {
    SerialPortDescriptor serialPortDescriptor = new SerialPortDescriptor( argumentOptions.getComPort() );
    SerialPortProxy keychangerSerialPortProxy = null;
    SerialPortParameters serialPortParameters =
        new SerialPortParameters( BaudRate.fromValue( 19200 ),
                                  DataBits.BITS_8,
                                  StopBits.STOP_1,
                                  ParityBit.PARITY_EVEN,
                                  TransportType.KEY_CHANGER );
    keychangerSerialPortProxy =
        SerialPortManager.getInstance().use( serialPortDescriptor, serialPortParameters );
    return keychangerSerialPortProxy;
  }
}
