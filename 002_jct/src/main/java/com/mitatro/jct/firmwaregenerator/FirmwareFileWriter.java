package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

/**
 * Static helper that appends bootloader command bytes to firmware output files.
 */
public class FirmwareFileWriter {

  private static final int FIRMWARE_FILE_HEADER_LENGTH = 256;

  /**
   * This method flushes the different commands to the output file. By generating them in this order, the execution of
   * the commands makes sure that
   * <ul>
   * <li>First, a jump to the bootloader is executed (select command)</li>
   * <li>Execute meta commands</li>
   * <li>Execute common bin file commands (application commands)</li>
   * </ul>
   *
   * @param firmwareFileCommands The list with the firmware file commands
   * @param firmwareFileConfigurations The configuration items
   * @throws JctResourceException
   * @throws IOException
   */
  public static void flushCommandsToOutput( List<FirmwareFileCommands> firmwareFileCommands,
                                            FirmwareFileConfiguration firmwareFileConfigurations )
      throws JctResourceException,
      IOException,
      JctProtocolException {

    // Only the entry at index 0 gets the header and the meta commands. Every entry gets its own
    // select commands written before its other commands.
    int fileCounter = 0;

    try {
      // Every later write appends, so any earlier output file is removed first to start from an
      // empty file. A failed delete is reported on stderr and rethrown, so nothing is written.
      Files.deleteIfExists( firmwareFileConfigurations.getOutputFile().toPath() );
    }
    catch ( IOException ex ) {
      System.err.println( "Error deleting output file: " + ex.getMessage() );
      throw ex;
    }

    // An empty list writes nothing, not even the header, so no output file remains after the
    // delete above.
    for ( FirmwareFileCommands firmwareFileCommand : firmwareFileCommands ) {
      if ( fileCounter == 0 ) {
        // add heading first
        appendHeaderToFile( firmwareFileConfigurations.getOutputFile(), firmwareFileConfigurations.isMassStorage() );
      }

      appendToFile( firmwareFileCommand.getListOfSelectCommands(), firmwareFileConfigurations.getOutputFile() );

      if ( fileCounter == 0 ) {
        appendToFile( firmwareFileCommand.getListOfMetaCommands(), firmwareFileConfigurations.getOutputFile() );
      }

      appendToFile( firmwareFileCommand.getListOfCommands(), firmwareFileConfigurations.getOutputFile() );

      if ( !firmwareFileCommand.getListOfDataFlashCommands().isEmpty() ) {
        appendToFile( firmwareFileCommand.getListOfDataFlashCommands(), firmwareFileConfigurations.getOutputFile() );
      }

      if ( !firmwareFileCommand.getListOfGenericBinFileCommands().isEmpty() ) {
        appendToFile( firmwareFileCommand.getListOfGenericBinFileCommands(),
                      firmwareFileConfigurations.getOutputFile() );
      }

      fileCounter++;
    }
  }

  /**
   * This method flushes the data flash commands with the meta commands to the output file
   *
   * @param firmwareFileCommands The firmware file commands
   * @throws JctResourceException
   * @throws IOException
   */
  public static void writeDataFlashContentOnly( FirmwareFileCommands firmwareFileCommands,
                                                File outputFileDataFlashOnly,
                                                boolean isMassStorage )
      throws JctResourceException, IOException, JctProtocolException {
    // With no data-flash-only file, nothing is written. Every write appends, so an earlier file is
    // removed first.
    if ( outputFileDataFlashOnly != null ) {
      Files.deleteIfExists( outputFileDataFlashOnly.toPath() );
      appendHeaderToFile( outputFileDataFlashOnly, isMassStorage );
      appendToFile( firmwareFileCommands.getListOfMetaCommands(), outputFileDataFlashOnly );
      appendToFile( firmwareFileCommands.getListOfDataFlashCommands(), outputFileDataFlashOnly );
    }
  }

  /**
   * Opens the file in append mode, creating it if absent, and closes it before returning. Command
   * bytes are written back to back with nothing between them. An empty list still creates the
   * file.
   */
  private static void appendToFile( List<Command> listOfCommands, File file )
      throws JctResourceException, IOException, JctProtocolException {
    try ( FileOutputStream fos = new FileOutputStream( file, true ) ) {
      for ( Command cmd : listOfCommands ) {
        fos.write( cmd.asArray() );
      }
    }
  }

  /**
   * Mass-storage output has no header. Otherwise 256 zero bytes are appended, creating the file if
   * needed. An IOException becomes a JctResourceException naming the absolute path.
   */
  public static void appendHeaderToFile( File outputFile, boolean isMassStorage )
      throws JctResourceException {

    if (isMassStorage) {
        return;
    }

    byte[] headerContent = new byte[FIRMWARE_FILE_HEADER_LENGTH];
    Arrays.fill( headerContent, (byte) 0 );

    try {
      Files.write( outputFile.toPath(),
                   headerContent,
                   StandardOpenOption.APPEND,
                   StandardOpenOption.CREATE,
                   StandardOpenOption.WRITE );
    }
    catch ( IOException e ) {
      throw new JctResourceException( "Error writing to output file at " + outputFile.getAbsolutePath(), e );
    }
  }

  /**
   * Throws so that even reflective instantiation fails.
   */
  private FirmwareFileWriter() {
    throw new AssertionError( "Utility class" );
  }
}
