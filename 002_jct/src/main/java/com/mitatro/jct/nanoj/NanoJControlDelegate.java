package com.mitatro.jct.nanoj;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.util.List;

/**
 * Control of the NanoJ engine on a drive. Every method reads or writes drive objects, so any call
 * can fail with a protocol or resource exception. A sequence that spans several writes, such as
 * resuming from a breakpoint, may then stop part-way and leave the drive half-updated. Breakpoint
 * and readMemory addresses are memory addresses as translated by the NanoJ compiler, not positions
 * in the program text. A breakpoint list longer than three is not covered by this contract.
 * getFullStatus returns a snapshot: the NanoJStatus it hands back is never updated afterwards, so
 * callers poll again to see changes.
 */
public interface NanoJControlDelegate {

    /**
     * Start the NanoJ program from Firmware
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void start() throws JctProtocolException, JctResourceException;

    /**
     * Start the NanoJ program from Firmware
     * @param debugMode Set Debug bit in 2300:00 <br>
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void start(boolean debugMode) throws JctProtocolException, JctResourceException;

    /**
     * Stop the NanoJ program from Firmware
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void stop() throws JctProtocolException, JctResourceException;

    /**
     * Pause the NanoJ program from Firmware
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void pause() throws JctProtocolException, JctResourceException;

    /**
     * Resume the NanoJ program from Firmware
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void resume() throws JctProtocolException, JctResourceException;

    /**
     * Reads if currently paused code is executed on the nanoj engine
     * @return returns true if Paused
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public boolean isPaused() throws JctProtocolException, JctResourceException;

    /**
     * read current NanoJ Running Status
     * @return Running Status of the NanoJ engine
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public NanoJStatus.RunningStatus getRunningStatus() throws JctProtocolException, JctResourceException;

    /**
     * read last error code
     * @return Error code of last error
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public long getErrorCode() throws JctProtocolException, JctResourceException;

    /**
     * Sets up to 3 addresses to use as breakpoints
     * If the amount of addresses given is lower than 3, the additional breakpoints are cleared
     * @param addresses addresses to use as breakpoints
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void setBreakpoints(List<Long> addresses) throws JctProtocolException, JctResourceException;

    /**
     * Clears all the breakpoints
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public void clearBreakpoints() throws JctProtocolException, JctResourceException;

    /**
     * Reads the given address in the nanoj memory
     * The address needs to be translated by the nanoj compiler (from address in program to address in memory)
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public int readMemory(int address) throws JctProtocolException, JctResourceException;

    /**
     * gets full status of nanoj engine on drive
     * @param deamon listener that receives the debugging output
     * @param isDebugModeEnabled indicates a debug process
     *
     * @return NanoJStatus which contains all debug informations
     * @throws JctProtocolException if a protocol related exception occurred
     * @throws JctResourceException if a resource related exception occurred
     */
    public NanoJStatus getFullStatus(INanoJExecutionListener deamon, boolean isDebugModeEnabled) throws JctProtocolException, JctResourceException;

}
