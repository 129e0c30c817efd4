/*
 * Receives progress states and may abort the operation by throwing JctAbortException. DISCARDER
 * ignores every state, and STDOUT prints each state's toString.
 */
package com.mitatro.jct.progress;

import com.mitatro.jct.exceptions.JctAbortException;

@FunctionalInterface
public interface ProgressListener {

    public static final ProgressListener DISCARDER = state -> {};
    public static final ProgressListener STDOUT = System.out::println;
    
    void accept(ProgressState state) throws JctAbortException;
}
