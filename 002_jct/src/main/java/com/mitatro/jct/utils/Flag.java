package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctUncheckedException;

/**
 * Utility class that allows setting a flag to indicate that something has happened and also throwing it.
 */
public class Flag {
    /**
     * Guarded by isSetLock. Nothing ever resets it, so once set the flag stays set.
     */
    private boolean set = false;
    private final Object isSetLock = new Object();

    private final String message;

    public Flag(String message) {
        this.message = message;
    }

    public boolean isSet() {
        synchronized (isSetLock) {
            return set;
        }
    }

    public void set() {
        synchronized (isSetLock) {
            set = true;
        }
    }

    public void throwIfSet() {
        throwIfSet("");
    }

    /**
     * additionalMessage is appended directly to message with no separator. The no-argument variant
     * throws with message alone.
     */
    public void throwIfSet(String additionalMessage) {
        synchronized (isSetLock) {
            if (set) {
                throw new JctUncheckedException(message + additionalMessage);
            }
        }
    }
}
