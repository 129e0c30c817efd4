/*
 * Turns command-line arguments into ArgumentOptions and opens a bootloader delegate over EtherCAT
 * or Ethernet. If a com port and key file are given, it first changes both keys through a
 * keychanger on a serial port. If a firmware file is given, it then flashes that file. The
 * EtherCAT adapter is kept in a static field because getBootloaderDelegate returns only the
 * delegate, while main's finally block must still release the adapter. The finally block releases
 * the delegate, the adapter and the serial port whether the run succeeded or failed.
 */
package com.mitatro.jct.firmware;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.bootloader.BootloaderDelegateEtherCat;
import com.mitatro.jct.bootloader.BootloaderDelegateEthernet;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychangeFieldbus;
import com.mitatro.jct.bootloader.keychange.KeyIndex;
import com.mitatro.jct.ethercat.EtherCatAdapterDescriptor;
import com.mitatro.jct.ethercat.EtherCatAdapterManager;
import com.mitatro.jct.ethercat.EtherCatAdapterProxy;
import com.mitatro.jct.ethercat.EtherCatParameters;
import com.mitatro.jct.ethercat.PcapNames;
import com.mitatro.jct.ethernet.MacAddress;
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
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
 * This class allows to update the firmware or the bootloader.
 * It allows to open ethercat or ethernet connection.
 * Furthermore the keys can be changed via a keychanger on a com port.
 */
public class FirmwareUpdaterMain {

    /**
     * Long option names, shared by createOptions and the lookups in parseCommandLineOptions, so
     * both must use the same constant.
     */
    private static final String CMD_HELP = "help";
    private static final String CMD_CONNECTOR_TYPE = "connectortype";
    private static final String CMD_FW_FILE = "firmwarefile";
    private static final String CMD_LOCAL_MAC = "localmac";
    private static final String CMD_REMOTE_MAC = "remotemac";
    private static final String CMD_COM = "com";
    private static final String CMD_KEY_FILE = "keyfile";

    /**
     * Set only on the EtherCAT path and freed in main's finally block; it stays null for Ethernet.
     */
    private static EtherCatAdapterProxy etherCatAdapterProxy;

    public static void main(final String[] args) throws JctResourceException, JctProtocolException {

        // Empty when help was printed or a missing option was reported; an unknown or missing
        // connector type throws instead.
        Optional<ArgumentOptions> optArgOpts = parseInputParameter(args);

        if (!optArgOpts.isPresent()) {
            System.exit(-1);
        }

        ArgumentOptions argumentOptions = optArgOpts.get();

        BootloaderDelegate bootloaderDelegate = null;
        SerialPortProxy keychangerSerialPortProxy = null;
        try {

            // If this throws after the adapter was acquired, for example when more than one slave
            // is found, bootloaderDelegate stays null but etherCatAdapterProxy is set, so the
            // finally block still frees the adapter.
            bootloaderDelegate = getBootloaderDelegate(argumentOptions);

            // Only the default branch of getBootloaderDelegate returns null, meaning a connector
            // type with no case.
            if (bootloaderDelegate == null) {
                System.out.println("Connector not set...");
                System.exit(404);
            }

            // Both values are required; a com port without a key file, or the reverse, is ignored
            // without a message.
            if (argumentOptions.getComPort() != null && argumentOptions.getKeyFile() != null) {
                System.out.println("Changing both key with keychanger on port: " + argumentOptions.getComPort());
                // Assigned before the key change so the finally block frees the port even if
                // changeKey fails.
                keychangerSerialPortProxy = openKeychangerConnection(argumentOptions);
                BootloaderKeychange keychanger = new BootloaderKeychangeFieldbus(keychangerSerialPortProxy,
                        bootloaderDelegate);
                keychanger.changeKey(argumentOptions.getKeyFile(), KeyIndex.BOTH_KEYS);
            }
            // The key change, if any, always runs before flashing in the same session; without a
            // firmware file the tool only connects and possibly changes keys.
            if (argumentOptions.getFirmwareFile() != null) {
                bootloaderDelegate.flashFirmware(argumentOptions.getFirmwareFile(),
                        state -> System.out.println(state.toString()));
            }

        } finally {
            // The cleanup exceptions from the managers are swallowed, so one failed release does
            // not skip the others or hide the exception that ended the try block.
            if (bootloaderDelegate != null) {
                bootloaderDelegate.dispose();
            }
            if (etherCatAdapterProxy != null) {
                try {
                    EtherCatAdapterManager.getInstance().free(etherCatAdapterProxy);
                } catch (JctResourceException e) { }
            }
            if (keychangerSerialPortProxy != null) {
                try {
                    SerialPortManager.getInstance().free(keychangerSerialPortProxy);
                } catch (JctResourceException e) { }
            }
        }
    }

    private static BootloaderDelegate getBootloaderDelegate(ArgumentOptions argumentOptions)
            throws JctResourceException, JctProtocolException {
        // A null connector type would throw here; parseCommandLineOptions guarantees one is set.
        switch (argumentOptions.getConnectorType()) {
            case ETHERCAT:
                if (argumentOptions.getLocalMacAddress() == null) {
                    throw new JctProtocolException("To use ETHERCAT as fieldbus a local MAC address is needed.");
                }
                System.out
                        .println("Connect to Ethercat on adapter: " + argumentOptions.getLocalMacAddress().toString());
                // Looks up the capture adapter name for the local MAC string; an empty result
                // aborts before any adapter is acquired.
                Optional<String> fromMacOptional = PcapNames.fromMac(argumentOptions.getLocalMacAddress().toString());
                if (!fromMacOptional.isPresent()) {
                    throw new JctProtocolException("No valid MAC.");
                }
                String pcapName = fromMacOptional.get();
                // Acquired from the manager singleton and stored in the static field so main can
                // return it to the manager with free.
                etherCatAdapterProxy = EtherCatAdapterManager.getInstance()
                        .use(new EtherCatAdapterDescriptor(pcapName, ""), new EtherCatParameters(false, pcapName));
                // The check runs after the adapter is acquired. Throwing here leaves the field
                // set, so the caller's cleanup still releases it.
                if (etherCatAdapterProxy.getDeviceIds().size() > 1) {
                    throw new JctProtocolException(
                            "This command line tool only works with only one connected ethercat slave device. Please remove all but on device from bus.");
                }

                return new BootloaderDelegateEtherCat(1, new BootloaderFunctionsStandard(), etherCatAdapterProxy);

            case ETHERNET:
                // Ethernet needs only the controller's MAC; any local MAC given is ignored on this
                // path.
                if (argumentOptions.getRemoteMacAddress() == null) {
                    throw new JctProtocolException(
                            "To use ETHERNET as fieldbus the MAC address of the controller is needed.");
                }

                System.out.println("Connect to Ethernet controller with MAC address: "
                        + argumentOptions.getRemoteMacAddress().toString());
                // No adapter is acquired here, so etherCatAdapterProxy stays null and only dispose
                // runs during cleanup.
                return new BootloaderDelegateEthernet(argumentOptions.getRemoteMacAddress());
            default:
                return null;
        }
    }

    /**
     * A MissingOptionException is printed and returns empty; any other ParseException is wrapped
     * in an unchecked exception and ends the program with a stack trace.
     */
    private static Optional<ArgumentOptions> parseInputParameter(final String[] args) throws JctProtocolException {
        Options options = createOptions();

        // create the parser
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            // parse the command line arguments
            cmd = parser.parse(options, args);
        } catch (MissingOptionException e) {
            // oops, something went wrong
            System.err.println(e.getMessage());
            return Optional.empty();
        } catch (ParseException e) {
            throw new JctUncheckedException("The parsing of the options failed", e);
        }

        // Help takes precedence over every other option, so "-h" with a connector type still only
        // prints usage.
        if (cmd.hasOption(CMD_HELP)) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java -jar firmwareGenenerator ", options);
            return Optional.empty();
        }

        return parseCommandLineOptions(cmd);
    }

    /**
     * Every option except help takes one value. None is marked required here; the rule that a
     * connector type is mandatory is enforced in parseCommandLineOptions.
     */
    private static Options createOptions() {
        Options options = new Options();

        options.addOption("h", CMD_HELP, false, "this help");

        // The description is built from the enum, so a new connector type shows up in the help
        // text automatically.
        Option cTOption = new Option(CMD_CONNECTOR_TYPE, true,
                "fieldbus connector type. Available are: " + connectorTypes());
        options.addOption(cTOption);

        Option fwFileOption = new Option(CMD_FW_FILE, true, "name + directory of the firmware file");
        options.addOption(fwFileOption);

        Option localMacOption = new Option(CMD_LOCAL_MAC, true, "local mac address of ethernet adapter");
        options.addOption(localMacOption);

        Option remoteMacOption = new Option(CMD_REMOTE_MAC, true, "remote mac address of controller");
        options.addOption(remoteMacOption);

        options.addOption(CMD_COM, true, "com port for Keychanger e.g. COM9");

        options.addOption(CMD_KEY_FILE, true, "name + directory of the key file for the encryption");

        return options;
    }

    /**
     * Never returns empty: it either returns filled options or throws. Options that are absent
     * leave their fields null.
     */
    private static Optional<ArgumentOptions> parseCommandLineOptions(CommandLine commandLine)
            throws JctProtocolException {
        ArgumentOptions argumentOptions = new ArgumentOptions();

        if (commandLine.hasOption(CMD_CONNECTOR_TYPE)) {
            try {
                // valueOf needs the exact constant name, so "ETHERNET" is accepted but "ethernet"
                // raises IllegalArgumentException, which is turned into the error below.
                ArgumentOptions.ConnectorType connectorType = ArgumentOptions.ConnectorType.valueOf(commandLine.getOptionValue(CMD_CONNECTOR_TYPE));
                argumentOptions.setConnectorType(connectorType);
            } catch (IllegalArgumentException e) {
                // connector type is mandatory
                throw new JctProtocolException("The given connector type '" + commandLine.getOptionValue(
                    CMD_CONNECTOR_TYPE) + "' is unknown. Available are: " + connectorTypes());
            }

            if (commandLine.hasOption(CMD_FW_FILE)) {
                argumentOptions.setFirmwareFile(new File(commandLine.getOptionValue(CMD_FW_FILE)));
            }
            if (commandLine.hasOption(CMD_LOCAL_MAC)) {
                MacAddress localMacAddress = MacAddress.fromString(commandLine.getOptionValue(CMD_LOCAL_MAC));
                argumentOptions.setLocalMacAddress(localMacAddress);
            }
            if (commandLine.hasOption(CMD_REMOTE_MAC)) {
                MacAddress remoteMacAddress = MacAddress.fromString(commandLine.getOptionValue(CMD_REMOTE_MAC));
                argumentOptions.setRemoteMacAddress(remoteMacAddress);
            }
            if (commandLine.hasOption(CMD_COM)) {
                // Stored as given, for example "COM9", and later passed unchanged to
                // SerialPortDescriptor.
                argumentOptions.setComPort(commandLine.getOptionValue(CMD_COM));
            }
            if (commandLine.hasOption(CMD_KEY_FILE)) {
                argumentOptions.setKeyFile(new File(commandLine.getOptionValue(CMD_KEY_FILE)));
            }

            return Optional.of(argumentOptions);
        } else {
            // connector type is mandatory
            throw new JctProtocolException("A connector type is mandatory! Available are: " + connectorTypes());
        }
    }

    /**
     * Opens the port through the SerialPortManager singleton with fixed settings of 19200 baud, 8
     * data bits, even parity and 1 stop bit. The caller owns the returned proxy and must free it
     * through the same manager.
     */
    private static SerialPortProxy openKeychangerConnection(ArgumentOptions argumentOptions)
            throws JctResourceException, JctProtocolException {
        SerialPortDescriptor serialPortDescriptor = new SerialPortDescriptor(argumentOptions.getComPort());
        SerialPortProxy keychangerSerialPortProxy = null;
        SerialPortParameters p = new SerialPortParameters(BaudRate.fromValue(19200), DataBits.BITS_8, StopBits.STOP_1,
            ParityBit.PARITY_EVEN, TransportType.KEY_CHANGER);

        keychangerSerialPortProxy = SerialPortManager.getInstance().use(serialPortDescriptor, p);

        return keychangerSerialPortProxy;
    }

    /**
     * For the current enum this yields "ETHERCAT, ETHERNET".
     */
    private static String connectorTypes() {
        return StringUtils.join(ArgumentOptions.ConnectorType.values(), ", ");
    }
}
