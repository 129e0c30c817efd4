/*
 * Three states of an operation: idle, working or canceling.
 */
package com.mitatro.jct.bootloader.enums;

public enum OperationStatus {
    IDLE, WORKING, CANCELING;
}
