/*
 * Selects which key slot a keychange targets. Each constant carries the sub-command byte 0, 1 or 2
 * that is placed in the second data byte.
 */
package com.mitatro.jct.bootloader.keychange;

public enum KeyIndex {
    FIRST_KEY((byte)0),
    SECOND_KEY((byte)1),
    BOTH_KEYS((byte)2);
    
    private byte subCommand;
    
    private KeyIndex(byte subCommand) {
        this.subCommand = subCommand;
    }
    
    public byte getSubCommand() {
        return subCommand;
    }
}
