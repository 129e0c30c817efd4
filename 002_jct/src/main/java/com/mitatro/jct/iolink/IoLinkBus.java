/*
 * Runs the IO-Link library calls for one bus. Each method makes one IoLinkLib call and checks
 * Result.getResult(). A false result becomes an exception carrying the library's message:
 * JctResourceException for connection, mode and power calls, and JctProtocolException for object
 * dictionary, VMM and firmware transfers. Every method except openHardware holds the same lock
 * object, so two threads never run these library calls at the same moment. openHardware is
 * expected to connect before the other calls are used.
 */
package com.mitatro.jct.iolink;

import com.mitatro.iolink.lib.IoLinkLib;
import com.mitatro.iolink.lib.Result;
import com.mitatro.iolink.lib.ResultLong;
import com.mitatro.iolink.lib.ResultString;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Bus class 
 **/
public class IoLinkBus {
    
    /* ============================================================================ */
    /* Attributes                                                                   */ 
    /* ============================================================================ */
    
    private final Log log = LogFactory.getLog(getClass());
    
    /**
     * Shared prefix for object dictionary errors, for example "The OdAddress " + address + " could
     * not be read: " + library message.
     */
    private static final String THE_OD_ADDRESS = "The OdAddress ";        
    /**
     * Private monitor that serializes the library calls. Because it is not this, outside code
     * cannot hold it and block the bus.
     */
    private final Object lock = new Object();
    
    /**
     * Library handle given in the constructor. Every bus operation goes through it.
     */
    private IoLinkLib ioLinkLib;    

    /* ============================================================================ */
    /* Construction                                                                 */  
    /* ============================================================================ */
    public IoLinkBus(IoLinkLib ioLinkLib) {
        
        this.ioLinkLib = ioLinkLib;
        
    }
    
    /* ============================================================================ */
    /* Methods                                                                      */  
    /* ============================================================================ */
        
    public void openHardware(String comPort) throws JctResourceException {
                
        log.debug("Try to connect to : " + comPort);
        // Connects to the master on the named port. On failure the port name is put in the
        // exception so the caller can see which port was tried.
        Result result = ioLinkLib.connectToMaster(comPort);
        
        if (!result.getResult()) {
            
            throw new JctResourceException("Error opening IO-Link bus: " + comPort + ", Error: " + result.getMessage());
            
        }
        
    }    
    
    public void closeHardware() throws JctResourceException {
        
        synchronized (lock) {            
            
            // Runs under the lock, so a disconnect cannot interleave with a read or write in
            // progress on another thread.
            Result result = ioLinkLib.disconnect();
            
            if (!result.getResult()) {
                
                throw new JctResourceException("Error closing IO-Link bus: " + result.getMessage());
                
            }
            
        }
        
    }
    
    public void switchToIoLinkMode() throws JctResourceException {
        
        synchronized (lock) {    
            
            // Asks the master to switch to IO-Link mode. A false result throws, and the bus is
            // left in whatever mode the library reports.
            Result result = ioLinkLib.switchToIoLinkMode();
            
            if (!result.getResult()) {
                
                throw new JctResourceException("Switch to IO-Link Mode failed: " + result.getMessage());
                
            }
            
        }
            
    }
    
    public void switchOffPower() throws JctResourceException {
        
        synchronized (lock) {    
            
            Result result = ioLinkLib.switchOffPower();
            
            if (!result.getResult()) {
                
                throw new JctResourceException("Switch off power failed: " + result.getMessage());
                
            }
            
        }
            
    }
    
    public void switchOnPower() throws JctResourceException {
        
        synchronized (lock) {    
            
            Result result = ioLinkLib.switchOnPower();
            
            if (!result.getResult()) {
                
                throw new JctResourceException("Switch on power failed: " + result.getMessage());
                
            }
            
        }
            
    }
    
    public long readNumber(OdAddress odAddress) throws JctProtocolException {
        
        synchronized (lock) {
            
            // The sub-index is cast to short for the library call. Any value outside -32768..32767
            // would wrap around.
            ResultLong numberRaw = ioLinkLib.odReadLong(odAddress.getIndex(), (short) odAddress.getSubIndex());
            
            if (!numberRaw.getResult()) {
                
                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be read: " + numberRaw.getMessage());
                
            }
            
            // Reached only on success, so the long value is never read from a failed result.
            return numberRaw.getLong();
            
        }
        
    }
    
    public String readString(OdAddress odAddress) throws JctProtocolException {
        
        synchronized (lock) {
            
            ResultString odString = ioLinkLib.odReadString(odAddress.getIndex(), (short) odAddress.getSubIndex());
            
            if (!odString.getResult()) {
                
                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be read: " + odString.getMessage());
                
            }
            
            // Returns the library's string only after a successful read.
            return odString.getString();
            
        }
        
    }
    
    /**
     * Returns the Result instead of void so the caller can inspect it. A failed write throws, and
     * the message includes the attempted value.
     */
    public Result writeNumber(OdAddress odAddress, long value) throws JctProtocolException {

        synchronized (lock) {

            Result result = ioLinkLib.odWriteLong(odAddress.getIndex(), (short) odAddress.getSubIndex(), value);

            if (!result.getResult()) {

                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be written with the value " + value + ". Error message: " +  result.getMessage());

            }

            // Always a successful Result, since any failure threw above.
            return result;
            
        }
        
    }


    public void writeVMM(String data) throws JctProtocolException {
             
        synchronized (lock) {
            
            // The data string goes to the library unchanged. Any reading of a file happens in the
            // caller.
            Result result = ioLinkLib.writeVMM(data);
            
            if (!result.getResult()) {
                
                throw new JctProtocolException("Error Writing VMM to device: " +  result.getMessage());
                
            }
            
        }
        
    }

    public void writeFirmware(String data) throws JctProtocolException {
        
        synchronized (lock) {
        
            // Like writeVMM, but for firmware. A false result throws JctProtocolException with the
            // library's message.
            Result result = ioLinkLib.writeFirmware(data);
           
            if (!result.getResult()) {
               
               throw new JctProtocolException("Error writing firmware to device: " +  result.getMessage());
               
            }
            
        } 
           
    }
            
}
