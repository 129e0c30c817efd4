/*
 * Drives a drive's NanoJ engine by reading and writing object dictionary entries through the
 * OdDelegate. Start and stop go to 0x2300:00, pause, resume and breakpoints go to subindexes of
 * 0x2305, status comes from 0x2301:00, and debug text is read from 0x2600:00. The instance's only
 * own state is the list of breakpoint values last written to slots 2305:01 to 2305:03, and resume
 * uses that list to get past a breakpoint it is stopped on. Breakpoint, resume and memory
 * addresses are always sent with bit 31 set.
 */
package com.mitatro.jct.nanoj;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.nanoj.NanoJStatus.RunningStatus;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.rest.MultipleProgramsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NanoJControlDelegateOd implements NanoJControlDelegate {

    /**
     * Values read from 0x2301:00 by getRunningStatus and getFullStatus: 0 is stopped, 1 is running
     * and 4 is error, and any other value maps to UNKNOWN.
     */
    private static final int ERROR_CODE = 4;
    private static final int RUNNING_CODE = 1;
    private static final int STOPPED_CODE = 0;
    private static final int NANOJ_START = 1;
    private static final int NANOJ_DEBUG_MODE = 32768;
    private static final int NANOJ_DEBUG_OUTPUT_DEFAULT_VALUE = 0;
    private static final int MAX_BREAKPOINTS = 3;
    private static final long BREAKPOINT_OFFSET = 2147483648L; // Bit 31 of uint32
    /**
     * Written to a breakpoint slot that has no address. It already has bit 31 set, so passing it
     * through addressToBreakpoint again leaves it unchanged.
     */
    private static final long DEACTIVATE_BREAKPOINT = 0x88000001L;
    private static final long NANOJ_PAUSE = 1073741824L;
    /**
     * isPaused and getFullStatus treat any 2305:04 reading at or above this value as paused.
     */
    private static final long NANOJ_PAUSED = 1000000L;
    private static final int ADDITIONAL_BOOT_DELAY_TIME = 200;
    /**
     * pollStatus keeps this sentinel while no read has succeeded and returns it when the delegate
     * is disposed, in which case getFullStatus falls to its default case and reports UNKNOWN.
     */
    private static final int ILLEGAL_VMM_STATE = -1;
    private static final int RECOVER_TIME = 25;
    private static final int NANOJ_DEBUG_CONTROL_INDEX = 0x2305;
    private static final OdAddress NANOJ_CONTROL = new OdAddress(0x2300, 0);
    private static final OdAddress NANOJ_STATUS = new OdAddress(0x2301, 0);
    private static final OdAddress NANOJ_ERROR_CODE = new OdAddress(0x2302, 0);
    private static final OdAddress NANOJ_DEBUG_CONTROL = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 0);
    private static final OdAddress NANOJ_PAUSE_CONTROL = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 4);
    private static final OdAddress NANOJ_RESUME_CONTROL = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 5);
    private static final OdAddress NANOJ_RETURN_ADDRESS = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 6);
    private static final OdAddress NANOJ_DEBUG_MEMORY_ADDRESS = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 8);
    private static final OdAddress NANOJ_DEBUG_MEMORY_CONTENT = new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, 9);
    private static final OdAddress NANOJ_DEBUG_OUTPUT = new OdAddress(0x2600, 0);

    private OdDelegate od;
    /**
     * After setBreakpoints has run, this holds exactly MAX_BREAKPOINTS values, each with bit 31
     * set or equal to DEACTIVATE_BREAKPOINT. The list is replaced and never modified, so a
     * reference taken earlier keeps its old contents.
     */
    private List<Long> breakpointAddresses = Collections.emptyList();
    private final Log logger = LogFactory.getLog(getClass());
    private final MultipleProgramsHelper multipleProgramsHelper;

    public NanoJControlDelegateOd(OdDelegate od) {
        this.od = od;
        multipleProgramsHelper = new MultipleProgramsHelper(od);
    }

    @Override
    public void start() throws JctProtocolException, JctResourceException {
        start(false);
    }

    @Override
    public void start(boolean debugMode) throws JctProtocolException, JctResourceException {
        multipleProgramsHelper.beforeStart();
        long nanoJControl = NANOJ_START;
        if (debugMode) {
            // The debug flag is bit 15, so a debug start writes 1 | 32768 = 32769 to 0x2300:00.
            nanoJControl |= NANOJ_DEBUG_MODE;
        }
        od.writeNumber(NANOJ_CONTROL, nanoJControl);
        multipleProgramsHelper.afterStart();
    }

    @Override
    public void stop() throws JctProtocolException, JctResourceException {
        // Writing 0 clears both the start bit and debug bit 15 in a single write.
        od.writeNumber(NANOJ_CONTROL, 0L);
    }

    @Override
    public void pause() throws JctProtocolException, JctResourceException {
        // Requests a pause by writing bit 30 (1073741824) to 2305:04, and isPaused reads the same
        // subindex back to see whether the engine has stopped.
        od.writeNumber(NANOJ_PAUSE_CONTROL, NANOJ_PAUSE);
    }

    private void resume(Long programCounter) throws JctProtocolException, JctResourceException {
        // Continues execution by writing the program counter to 2305:05 with bit 31 set.
        od.writeNumber(NANOJ_RESUME_CONTROL, programCounter | BREAKPOINT_OFFSET);
    }

    @Override
    public void resume() throws JctProtocolException, JctResourceException {
        // Returns without writing anything unless the engine is both running and paused.
        if (!this.isPaused()) {
            return;
        }
        // The program counter is read from 2305:05. Once bit 31 is set on it, it has the same form
        // as the entries in breakpointAddresses.
        long programCounter = getProgramCounter();
        long breakpointAdress = addressToBreakpoint(programCounter);
        if (isActiveBreakpoint(breakpointAdress)) {
            // allBreakpoints keeps the old list because removeBreakpoint assigns a new list to the
            // field rather than changing this one. The removed breakpoint is written back after
            // resuming and a 25 ms wait. Setting bit 31 again on restore leaves the stored values
            // unchanged.
            List<Long> allBreakpoints = breakpointAddresses;
            removeBreakpoint(breakpointAdress);
            resume(programCounter);
            recover();
            setBreakpoints(allBreakpoints);
        } else {
            resume(programCounter);
        }
    }

    /**
     * Waits a fixed 25 ms so the controller can act on a write before the next OD access. An
     * interruption cuts the wait short, logs a warning and restores the interrupt flag.
     */
    private void recover() {
        try {
            TimeUnit.MILLISECONDS.sleep(RECOVER_TIME);
        } catch (InterruptedException e) {
            logger.warn("Failed waiting for controller to answer. Sub-sequent OD read/writes may return bad results.");
            Thread.currentThread().interrupt();
        }
    }

    private boolean isActiveBreakpoint(Long breakpointAddress) {
        return breakpointAddresses.contains(breakpointAddress);
    }

    private long addressToBreakpoint(Long address) {
        return address | BREAKPOINT_OFFSET;
    }

    private void removeBreakpoint(Long breakpointToRemove) throws JctProtocolException, JctResourceException {
        // Rewrites all three slots from the remaining entries, so later breakpoints shift down one
        // slot. For example, removing B from [A, B, C] writes A, C and then DEACTIVATE_BREAKPOINT.
        setBreakpoints(breakpointAddresses.stream().filter(breakpoint -> !breakpoint.equals(breakpointToRemove))
                .collect(Collectors.toList()));
    }

    private long getProgramCounter() throws JctProtocolException, JctResourceException {
        return od.readNumber(NANOJ_RESUME_CONTROL);
    }

    @Override
    public boolean isPaused() throws JctProtocolException, JctResourceException {
        // The pause register is read before the status. Both must hold: 2305:04 at or above
        // NANOJ_PAUSED, and 0x2301:00 equal to 1.
        long nanoJPaused = od.readNumber(NANOJ_PAUSE_CONTROL);
        return getRunningStatus() == RunningStatus.RUNNING && nanoJPaused >= NANOJ_PAUSED;
    }

    @Override
    public RunningStatus getRunningStatus() throws JctProtocolException, JctResourceException {
        Long status = od.readNumber(NANOJ_STATUS);
        // intValue drops the upper 32 bits before matching, and codes 2, 3 or anything above 4
        // give UNKNOWN.
        switch (status.intValue()) {
        case STOPPED_CODE:
            return RunningStatus.STOPPED;
        case RUNNING_CODE:
            return RunningStatus.RUNNING;
        case ERROR_CODE:
            return RunningStatus.ERROR;
        default:
            return RunningStatus.UNKNOWN;
        }
    }

    @Override
    public NanoJStatus getFullStatus(INanoJExecutionListener monitor,
            boolean debugging) throws JctProtocolException, JctResourceException {
        // The result stays UNKNOWN when the polled status is not 0, 1 or 4, which includes the
        // disposed case.
        NanoJStatus result = new NanoJStatus(RunningStatus.UNKNOWN);

        // poll status until status is different from illegal state
        int status = (int) pollStatus();
        switch (status) {
        case ERROR_CODE:
            result.setRunningStatus(RunningStatus.ERROR);
            result.setErrorCode(getErrorCode());
            break;
        case RUNNING_CODE:
            result.setRunningStatus(RunningStatus.RUNNING);
            // Outside debugging, only RUNNING is reported, and the pause registers and debug
            // output are left unread.
            if (!debugging) {
                break;
            }
            // When paused, RUNNING becomes PAUSED and the result gains the program counter from
            // 2305:05 and the return address from 2305:06. Debug output is read whether or not the
            // engine is paused.
            long nanoJPaused = od.readNumber(NANOJ_PAUSE_CONTROL);
            // At least NANOJ_PAUSED here, as in isPaused.
            if (nanoJPaused >= NANOJ_PAUSED) {
                long pc = od.readNumber(NANOJ_RESUME_CONTROL);
                long returnAddress = od.readNumber(NANOJ_RETURN_ADDRESS);
                result.setRunningStatus(RunningStatus.PAUSED);
                result.setProgramCounter(pc);
                result.setReturnAddress(returnAddress);
            }
            readDebuggingOutput(monitor);
            break;
        case STOPPED_CODE:
            // A second status read separates a stopped engine from one whose status left 0 after
            // the first read. Any non-zero second value is reported as STARTING.
            long execution = od.readNumber(NANOJ_STATUS);
            if (execution != 0) {
                result.setRunningStatus(RunningStatus.STARTING);
            } else {
                result.setRunningStatus(RunningStatus.STOPPED);
            }
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Reads 0x2301:00 and retries a failed read after 200 ms. The third failed read is rethrown,
     * so at most two 200 ms waits happen. A disposed delegate ends the loop at once with
     * ILLEGAL_VMM_STATE, and the loop also repeats while a successful read returns -1.
     */
    private long pollStatus() throws JctProtocolException, JctResourceException {
        long status = ILLEGAL_VMM_STATE;
        // poll status until status is differnt from illegal state
        int counter = 0;
        do {
            if (od.isDisposed()) {
                return ILLEGAL_VMM_STATE;
            }
            try {
                status = od.readNumber(NANOJ_STATUS);
            } catch (JctProtocolException | JctResourceException e) {
                if (counter == 2) {
                    throw e;
                }
                counter++;
                try {
                    TimeUnit.MILLISECONDS.sleep(ADDITIONAL_BOOT_DELAY_TIME);
                } catch (InterruptedException interruptedException) {
                    // The interrupt flag is restored for callers, but polling carries on
                    // regardless.
                    Thread.currentThread().interrupt();
                    logger.warn("Interrupted while waiting for controller to respond. Status may be incorrect.", interruptedException);
                }
            }
        } while (status == ILLEGAL_VMM_STATE);
        return status;
    }

    /**
     * Passes the text to the monitor, then writes 0 to 0x2600:00 to clear it. A null monitor
     * discards the text, but it is still cleared. If the thread is interrupted after the callback,
     * the clear is skipped and the same text is there on the next read. Empty text means no
     * callback and no write.
     */
    private void readDebuggingOutput(INanoJExecutionListener monitor) throws JctProtocolException, JctResourceException {
        Long[] array = od.readArray(NANOJ_DEBUG_OUTPUT);
        String result = convertToString(array);

        if (!result.isEmpty()) {
            if (monitor != null) {
                monitor.accept(result);
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            resetDebuggingOutputAndUnblock();
        }
    }

    private void resetDebuggingOutputAndUnblock() throws JctProtocolException, JctResourceException {
        od.writeNumber(NANOJ_DEBUG_OUTPUT, NANOJ_DEBUG_OUTPUT_DEFAULT_VALUE);
    }

    /**
     * Element 0 acts as a flag, and zero means there is no output. Each later element becomes one
     * char from its low 16 bits, so {2, 72, 105} yields "Hi", while an array whose only element is
     * a non-zero flag yields "".
     */
    private static String convertToString(Long[] array) {
        if (array[0] == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < array.length; i++) {
            sb.append((char) (long) array[i]);
        }
        if (sb.length() <= 0) {
            return "";
        }
        return sb.toString();
    }

    @Override
    public long getErrorCode() throws JctProtocolException, JctResourceException {
        return od.readNumber(NANOJ_ERROR_CODE);
    }

    @Override
    public void setBreakpoints(List<Long> addresses) throws JctProtocolException, JctResourceException {
        List<Long> newBreakpointAddresses = new ArrayList<>();
        // Fills exactly three slots. Missing addresses become DEACTIVATE_BREAKPOINT, and addresses
        // beyond the third are ignored.
        for (int i = 0; i < MAX_BREAKPOINTS; i++) {
            long breakpoint = DEACTIVATE_BREAKPOINT;
            if (i < addresses.size()) {
                breakpoint = addressToBreakpoint(addresses.get(i));
            }
            newBreakpointAddresses.add(breakpoint);
            // The value read from 2305:00 is given bit 31 before the check. Slot i+1 is written
            // unless both that value and the new slot value equal DEACTIVATE_BREAKPOINT.
            long currentBreakpoint = addressToBreakpoint(od.readNumber(NANOJ_DEBUG_CONTROL));
            if (currentBreakpoint != DEACTIVATE_BREAKPOINT || currentBreakpoint != breakpoint) {
                od.writeNumber(new OdAddress(NANOJ_DEBUG_CONTROL_INDEX, i + 1), breakpoint);
            }
        }
        // The field changes only after all three slots are handled, so an exception partway
        // through leaves the previous list in place.
        breakpointAddresses = newBreakpointAddresses;
    }

    @Override
    public void clearBreakpoints() throws JctProtocolException, JctResourceException {
        // Bit 15 of 0x2300:00 is set before the slot writes and cleared afterward. The control
        // value is read fresh each time, so its other bits are kept.
        long nanoJControl = od.readNumber(NANOJ_CONTROL) | NANOJ_DEBUG_MODE;
        od.writeNumber(NANOJ_CONTROL, nanoJControl);
        setBreakpoints(Collections.emptyList());
        nanoJControl = od.readNumber(NANOJ_CONTROL) & ~NANOJ_DEBUG_MODE;
        od.writeNumber(NANOJ_CONTROL, nanoJControl);
    }

    @Override
    public int readMemory(int address) throws JctProtocolException, JctResourceException {
        // The address is sent to 2305:08 with bit 31 set, so 0x10 becomes 0x80000010. After the 25
        // ms wait, the word at 2305:09 is read and narrowed to int.
        od.writeNumber(NANOJ_DEBUG_MEMORY_ADDRESS, (long) address | BREAKPOINT_OFFSET);
        recover();
        return (int) od.readNumber(NANOJ_DEBUG_MEMORY_CONTENT);
    }
}
