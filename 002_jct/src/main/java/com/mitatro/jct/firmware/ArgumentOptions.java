/*
 * Holds the settings read from the command line: connector type, firmware file, local or remote
 * MAC, serial port and key file. The updater's option parser fills it, and the updater reads it to
 * choose a connection and the actions to run. Any value that was not given stays null.
 */
package com.mitatro.jct.firmware;

import com.mitatro.jct.ethernet.MacAddress;

import java.io.File;

public class ArgumentOptions {

    public enum ConnectorType { ETHERCAT, ETHERNET };

    /**
     * Always set by the parser; parsing throws instead of returning options without it.
     */
    private ConnectorType connectorType;
    /**
     * Null means no firmware is flashed.
     */
    private File firmwareFile;
    private MacAddress localMacAddress; // in case of ethercat this must be the local adapter
    private MacAddress remoteMacAddress; // in case of ethernet this must be the MAC of the device to access
    /**
     * The key change runs only when both this and keyFile are set.
     */
    private String comPort;
    private File keyFile;

    public ConnectorType getConnectorType() {
        return connectorType;
    }

    public File getFirmwareFile() {
        return firmwareFile;
    }

    public String getComPort() {
        return comPort;
    }

    public MacAddress getLocalMacAddress() {
        return localMacAddress;
    }

    public MacAddress getRemoteMacAddress() {
        return remoteMacAddress;
    }

    public File getKeyFile() { return keyFile; }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    public void setFirmwareFile(File firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public void setLocalMacAddress(MacAddress localMacAddress) {
        this.localMacAddress = localMacAddress;
    }

    public void setRemoteMacAddress(MacAddress remoteMacAddress) {
        this.remoteMacAddress = remoteMacAddress;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }
}
