/*
 * Holds one PCANBasic instance for the whole JVM, created and API-initialized when the class first
 * loads; if initialization fails the static block throws, so the class's initialization fails.
 */
package com.mitatro.jct.peak;

import com.mitatro.jct.exceptions.JctUncheckedException;

import peak.can.basic.PCANBasic;

public class PcanBasicSingleton {

    private PcanBasicSingleton(){
        // Disable the default constructor
    }
    
    public static PCANBasic getInstance(){
        return pcanBasic;
    }
    
    private static PCANBasic pcanBasic = new PCANBasic();
    
    static {
        if (!pcanBasic.initializeAPI()){
            throw new JctUncheckedException("Initializing the API failed.");
        }
    }
}
