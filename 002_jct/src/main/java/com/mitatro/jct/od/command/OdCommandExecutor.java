/*
 * Runs one parsed OD command against a device and wraps the outcome in an OdCommandResult. The
 * entry's data type is looked up from up to three sources in turn: the optional metadata, the
 * delegate's own data type provider, and finally a DataTypeProviderDynamic that asks the device.
 * When metadata for the entry is found, its access modifier is checked before any device access. A
 * known type leads to a typed read or write; an unknown type falls back to a raw read. Protocol
 * and resource failures from the delegate are caught and returned inside the result rather than
 * thrown.
 */
package com.mitatro.jct.od.command;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.EntryMetaData;
import com.mitatro.jct.od.ObjectDictionaryMetaData;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.AccessModifier;
import com.mitatro.jct.od.enums.EntryDataType;

import java.util.Optional;

/**
 * Central class to execute {@link OdCommand} instances.
 *
 * Fetches the data type from the data type providers when needed.
 */
public class OdCommandExecutor {

  /**
   * Performs every device read and write, and supplies the second data type provider.
   */
  private OdDelegate odDelegate;
  /**
   * When empty, the lookup in executeCommand starts at the delegate's provider and no access check
   * is possible.
   */
  private Optional<ObjectDictionaryMetaData> objectDictionaryMetaData;

  /**
   * Central class to execute {@link OdCommand} instances.
   *
   * @param odDelegate Delegate for accessing the od
   * @param objectDictionaryMetaData Optional meta data to look up data type of command.
   */
  public OdCommandExecutor(OdDelegate odDelegate,
      Optional<ObjectDictionaryMetaData> objectDictionaryMetaData) {
    this.odDelegate = odDelegate;
    this.objectDictionaryMetaData = objectDictionaryMetaData;
  }


  /**
   * Executes a {@link OdCommand} instance.
   *
   * Fetches the data type from the meta data, then from the data type provider of the delegate and
   * finally from {@link DataTypeProviderDynamic} if it is needed
   *
   * @param odCommand to be executed
   * @return {@link OdCommandResult }
   */
  public OdCommandResult executeCommand(OdCommand odCommand) {
    Optional<OdAddress> odAddressOptional = odCommand.getOdAddress();
    // Comment-only lines carry no address; they return before any lookup or device access.
    if (!odAddressOptional.isPresent()) {
      return new OdCommandResult(odCommand, Optional
          .of(new JctUncheckedException("OdAddress is empty")),
          Optional.empty());
    }

    OdAddress odAddress = odAddressOptional.get();
    Optional<EntryDataType> dataType = Optional.empty();
    Optional<EntryMetaData> entryMetaData = Optional.empty();

    // Try Meta Data provider first
    if (objectDictionaryMetaData.isPresent()) {
      try {
        // ofNullable turns a null answer into empty, so a null from the metadata lets the next
        // provider be tried.
        dataType = Optional.ofNullable(objectDictionaryMetaData.get().getDataType(odAddress));
        entryMetaData = Optional.ofNullable(objectDictionaryMetaData.get()
            .getEntryMetaData(odAddress));
      } catch (JctProtocolException e) {
        // Metadata not found, try next one
        dataType = Optional.empty();
        // Both are reset: if getDataType succeeded but getEntryMetaData threw, the type is
        // discarded as well, and the later providers are asked again.
        entryMetaData = Optional.empty();
      }
    }

    // Then ask the data type provider of the delegate
    if (!dataType.isPresent()) {
      try {
        // This provider yields only a type. Any entryMetaData kept from the first step stays set,
        // so the access check can still run.
        dataType = Optional.ofNullable(odDelegate.getDataTypeProvider().getDataType(odAddress));
      } catch (JctProtocolException e) {
        dataType = Optional.empty();
        // Clearing entryMetaData here means a failed lookup also drops the access check.
        entryMetaData = Optional.empty();
      }
    }

    // Use DataTypeProviderDynamic as last resort to check the device for the type
    if (!dataType.isPresent()) {
      // Built anew on each call that reaches this step; it looks up the type through the delegate,
      // so this can mean a device round trip.
      DataTypeProviderDynamic dynamicProvider = new DataTypeProviderDynamic(odDelegate);
      try {
        dataType = Optional.ofNullable(dynamicProvider.getDataType(odAddress));
      } catch (JctProtocolException e) {
        // Without a data type the command falls back to raw access below
        dataType = Optional.empty();
        entryMetaData = Optional.empty();
      }
    }


    // An empty dataType at this point selects the raw read path.
    return executeCommand(odCommand, odAddress, dataType, entryMetaData);
  }

  private OdCommandResult executeCommand(OdCommand odCommand, OdAddress odAddress,
      Optional<EntryDataType> dataType, Optional<EntryMetaData> entryMetaData) {
    // The builder is bound to the command, so every result built from it refers back to that
    // command.
    OdCommandResultBuilder odCommandResultBuilder = new OdCommandResultBuilder(odCommand);

    Optional<OdCommand.Action> actionOptional = odCommand.getAction();
    if (!actionOptional.isPresent()) {
      // OdCommandParser always sets an action once it has an address; only commands assembled
      // directly with the builder can reach this branch.
      return new OdCommandResult(odCommand, Optional.of(new JctUncheckedException(
          "no action present")), Optional.empty());
    }

    OdCommand.Action commandAction = actionOptional.get();

    // Rejects the command before touching the device. For example, a READ on an entry whose
    // modifier is not readable fails with "Write only object".
    if (entryMetaData.isPresent()) {
      // We can verify data before attempt of execution
      AccessModifier accessModifier = entryMetaData.get().getAccessModifier();
      if (commandAction == OdCommand.Action.READ && !accessModifier.isReadable()) {
        String msg = String
            .format("Cannot read from %s: Write only object", odAddress.toString());
        return odCommandResultBuilder.withException(new JctProtocolException(msg)).build();
      }
      if (commandAction == OdCommand.Action.WRITE && !accessModifier.isWriteable()) {
        String msg = String.format("Cannot write to %s: Read only object", odAddress.toString());
        return odCommandResultBuilder.withException(new JctProtocolException(msg)).build();
      }
    }

    // Checks which look-ups have success and executes select commands
    if (dataType.isPresent()) {
      // We know the type
      if (commandAction == OdCommand.Action.READ) {
        // The type chooses the delegate call; for a WRITE it also chooses how the value text is
        // parsed.
        return readCommandFromController(odCommandResultBuilder, odAddress, dataType.get());
      } else {
        return writeCommandToController(odCommandResultBuilder, odAddress, dataType.get(),
            odCommand);
      }
    } else {
      // We don't know the type, fall back to raw access through the odDelegate
      return tryRaw(odCommandResultBuilder, odAddress, commandAction);
    }
  }

  /**
   * Reads fall back to readRawNumber. Writes are refused, because without a type the user's value
   * text cannot be interpreted.
   */
  private OdCommandResult tryRaw(OdCommandResultBuilder odCommandResultBuilder, OdAddress odAddress,
      OdCommand.Action action) {
    if (action == OdCommand.Action.READ) {
      try {
        // The raw number is wrapped unconverted, with no data type attached.
        long rawNumber = odDelegate.readRawNumber(odAddress);
        return odCommandResultBuilder
            .withResultValue(OdCommandValueBuilder.buildWithRawValue(rawNumber)).build();
      } catch (JctProtocolException | JctResourceException e) {
        return odCommandResultBuilder.withException(e).build();
      }
    } else if (action == OdCommand.Action.WRITE) {
      // For writing, we need a type to parse the user input
      String message = "Write without meta data is currently not supported.";
      return odCommandResultBuilder.withException(new JctProtocolException(message)).build();
    } else {
      // Should never occur as only WRITE/READ are possible
      return odCommandResultBuilder
          .withException(new JctProtocolException("Invalid action")).build();
    }
  }

  private OdCommandResult readCommandFromController(OdCommandResultBuilder odCommandResultBuilder,
      OdAddress odAddress, EntryDataType entryDataType) {

    // All six integer types share readNumber; the specific type is stored with the value.
    switch (entryDataType) {
      case U8:
      case S8:
      case U16:
      case S16:
      case U32:
      case S32: {
        try {
          long valNumber = odDelegate.readNumber(odAddress);
          return odCommandResultBuilder.withResultValue(OdCommandValueBuilder.buildWithLongValue(
              valNumber, entryDataType)).build();
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
      }
      case REAL32: {
        try {
          float valNumber = odDelegate.readFloat(odAddress);
          return odCommandResultBuilder.withResultValue(OdCommandValueBuilder.buildWithFloatValue(
              valNumber, entryDataType)).build();
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
      }
      case STRING:
      case OCTET_STRING: {
        try {
          String strValue = odDelegate.readString(odAddress);
          // Only OCTET_STRING values are flagged for hexadecimal display; STRING values are kept
          // as plain text.
          boolean asHexadecimal = (EntryDataType.OCTET_STRING == entryDataType);
          return odCommandResultBuilder.withResultValue(OdCommandValueBuilder.buildWithStringValue(
              strValue, asHexadecimal, entryDataType)).build();
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
      }
      // Any remaining type, for example BOOL or DOMAIN, yields an error result instead of a read.
      default: {
        return odCommandResultBuilder.withException(new JctProtocolException("The object "
            + odAddress.toString()
            + " is of data type "
            + entryDataType + " and not readable.")).build();
      }
    }

  }

  private OdCommandResult writeCommandToController(OdCommandResultBuilder odCommandResultBuilder,
      OdAddress odAddress, EntryDataType entryDataType, OdCommand odCommand) {
    Optional<String> valueOptional = odCommand.getValue();
    if (!valueOptional.isPresent()) {
      // A WRITE command without a value is answered directly, without the shared builder.
      return new OdCommandResult(odCommand, Optional.of(new JctUncheckedException(
          "Value not present")),
          Optional.empty());
    }
    String value = valueOptional.get();

    // REAL32 goes through Float.parseFloat. Other types accept a "0x" prefix for hex, otherwise
    // decimal. For example, "0x1F" for U16 becomes 31, while non-numeric text becomes a string
    // value.
    OdCommandValue odCommandValue = OdCommandDataParser.parseValue(value, entryDataType);

    // Value types with no case here, such as string values from non-numeric input, reach the
    // default branch and are not written.
    switch (odCommandValue.getValueType()) {
      case FLOAT: {
        try {
          Optional<Float> floatOptional = odCommandValue.getFloatValue();
          if (floatOptional.isPresent()) {
            odDelegate.writeFloat(odAddress, floatOptional.get());
          } else {
            return odCommandResultBuilder.withException(new JctUncheckedException(
                "Float value empty")).build();
          }
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
        break;
      }
      case NUMBER: {
        try {
          Optional<Long> longOptional = odCommandValue.getLongValue();
          if (longOptional.isPresent()) {
            odDelegate.writeNumber(odAddress, longOptional.get());
          } else {
            return odCommandResultBuilder.withException(new JctUncheckedException(
                "Number value empty")).build();
          }
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
        break;
      }
      case RAW: {
        try {
          Optional<Long> longOptional = odCommandValue.getRawValue();
          if (longOptional.isPresent()) {
            odDelegate.writeRawNumber(odAddress, longOptional.get());
          } else {
            return odCommandResultBuilder.withException(new JctUncheckedException(
                "Raw number value empty")).build();
          }
        } catch (JctProtocolException | JctResourceException e) {
          return odCommandResultBuilder.withException(e).build();
        }
        break;
      }
      default: {
        return odCommandResultBuilder.withException(new JctProtocolException("The value " + value
            + " is not a number and can't be written to od.")).build();
      }
    }

    // On success the result carries the value parsed from the command, not a value read back from
    // the device.
    return odCommandResultBuilder.withResultValue(odCommandValue).build();


  }
}
