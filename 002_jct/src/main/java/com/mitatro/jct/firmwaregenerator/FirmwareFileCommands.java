package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * FirmwareFileCommands is a POJO and holds the commands to generate the firmware file content.
 * It holds different lists of commands.
 */
public class FirmwareFileCommands {

    /**
     * Holds the select Commands for the generated firmware file.
     */
    private List<Command> listOfSelectCommands = new ArrayList<>();

    /**
     * Holds the meta Commands for the generated firmware file.
     */
    private List<Command> listOfMetaCommands = new ArrayList<>();

    /**
     * Holds the Commands from the generated firmware file.
     */
    private List<Command> listOfCommands = new ArrayList<>();

    /**
     * Holds the data flash relevant Commands for the generated firmware file.
     */
    private List<Command> listOfDataFlashCommands = new ArrayList<>();

    /**
     * Holds the generic bin file relevant Commands for the generated firmware file.
     */
    private List<Command> listOfGenericBinFileCommands = new ArrayList<>();

    /**
     * Returns the live list, so callers adding to it change the commands held here.
     */
    public List<Command> getListOfSelectCommands() {
        return listOfSelectCommands;
    }

    /**
     * Replaces the list rather than copying it, so later appends go into the caller's list.
     * Passing null makes every following append to this list throw NullPointerException.
     */
    public void setListOfSelectCommands(List<Command> listOfSelectCommands) {
        this.listOfSelectCommands = listOfSelectCommands;
    }

    /**
     * Commands are kept in the order they are appended, and duplicates are not filtered. The list
     * starts empty, so no setter call is needed first.
     */
    public void appendToListOfSelectCommands(Command command){
        this.listOfSelectCommands.add(command);
    }

    public List<Command> getListOfMetaCommands() {
        return listOfMetaCommands;
    }

    public void setListOfMetaCommands(List<Command> listOfMetaCommands) {
        this.listOfMetaCommands = listOfMetaCommands;
    }

    public void appendToListOfMetaCommands(Command command){
        this.listOfMetaCommands.add(command);
    }

    public List<Command> getListOfCommands() {
        return listOfCommands;
    }

    public void setListOfCommands(List<Command> listOfCommands) {
        this.listOfCommands = listOfCommands;
    }

    public void appendToListOfCommands(Command command) {
        this.listOfCommands.add(command);
    }

    public List<Command> getListOfDataFlashCommands() {
        return listOfDataFlashCommands;
    }

    public void setListOfDataFlashCommands(List<Command> listOfDataFlashCommands) {
        this.listOfDataFlashCommands = listOfDataFlashCommands;
    }

    public void appendToListOfDataFlashCommands(Command command){
        this.listOfDataFlashCommands.add(command);
    }

    public List<Command> getListOfGenericBinFileCommands() {
        return listOfGenericBinFileCommands;
    }

    public void setListOfGenericBinFileCommands(List<Command> listOfGenericBinFileCommands) {
        this.listOfGenericBinFileCommands = listOfGenericBinFileCommands;
    }

    public void appendToListOfGenericBinFileCommands(Command command){
        this.listOfGenericBinFileCommands.add(command);
    }

}
