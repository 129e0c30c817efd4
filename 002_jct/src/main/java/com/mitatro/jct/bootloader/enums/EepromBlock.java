/*
 * Lists three EEPROM block constants that carry no fields or behavior.
 */
package com.mitatro.jct.bootloader.enums;

public enum EepromBlock {
    KBYTE_1, KBYTE_4, KBYTE_16
}
