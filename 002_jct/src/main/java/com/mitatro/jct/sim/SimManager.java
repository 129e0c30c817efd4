package com.mitatro.jct.sim;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns the load/unload lifecycle of the simulator and a background thread that advances it one
 * cycle at a time.
 */
public class SimManager {

    private long runUntilTicks = 0;
    private long tickAtStartTime = 0;
    private double timeAccelerationFactor = 0.0;
    /**
     * Volatile because the sim thread and callers read and write these flags without holding lock.
     */
    private volatile boolean isThreadRequestedToStop = false;
    private volatile boolean isThreadRunning = false;
    private long startTime = 0;
    private NanoJProgramJnaLibrary nanoJ = null;
    private File libraryFile;
    private SimApiExtended simApiExtended;
    private final Object lock = new Object();

    private final Log log = LogFactory.getLog(SimManager.class);

    public SimManager(File libraryFile) {
        super();
        this.libraryFile = libraryFile;
    }

    /**
     * Load and sim_api_init.
     * 
     * @throws JctResourceException
     */
    public void load() throws JctResourceException {
        synchronized (lock) {
            if (this.simApiExtended != null) {
                throw new JctUncheckedException("load() called twice in a row, please call unload() first");
            }

            this.simApiExtended = SimApiFactory.load(libraryFile);
            this.simApiExtended.init();
        }
    }

    /**
     * @see SimApiJnaLibrary#sim_api_end()
     */
    public void unload() {
        // Stops the sim thread before end(), without holding lock, since the thread takes lock for
        // each cycle. A pause timeout is only logged, and end() still runs.
        pause();
        synchronized (lock) {
            if (simApiExtended == null) {
                throw new JctUncheckedException("Nothing to unload!");
            }

            // The flag is set before the yield is released, so the NanoJ program already sees it
            // when it resumes.
            NanoJProgramJnaLibrary alias = nanoJ;
            if (alias != null) {
                alias.set_self_destruct_flag(true);
                alias.release_yield();
            }

            simApiExtended.end();

            // set simApiExtended to null so load() is possible again
            simApiExtended = null;
        }
    }

    /**
     * @see SimApiJnaLibrary#sim_api_init()
     */
    public void init() {
        synchronized (lock) {
            if (simApiExtended == null) {
                throw new JctUncheckedException("Nothing to init!");
            }

            simApiExtended.init();
        }
    }

    /**
     * @see SimApiJnaLibrary#sim_api_end()
     */
    public void end() {
        synchronized (lock) {
            if (simApiExtended == null) {
                throw new JctUncheckedException("Nothing to end!");
            }

            simApiExtended.end();
        }
    }

    /**
     * @see SimApiJnaLibrary#sim_api_trigger()
     */
    public void trigger() {
        synchronized (lock) {
            if (simApiExtended == null) {
                throw new JctUncheckedException("Nothing to trigger!");
            }

            simApiExtended.trigger();
        }
    }

    /**
     * @see SimApiJnaLibrary#sim_api_run_cycles(long)
     */
    public void run_cycles(long param) {
        synchronized (lock) {
            if (simApiExtended == null) {
                throw new JctUncheckedException("Nothing to run_cycles!");
            }

            simApiExtended.run_cycles(param);
        }
    }

    /**
     * Access to {@link SimApiExtended}
     * 
     * @return {@link SimApiExtended}, never null
     */
    public SimApiExtended getSimApiExtended() {
        // Loads on first use. The reentrant lock lets load() run inside, and its checked exception
        // is rethrown unchecked.
        synchronized (lock) {
            if (this.simApiExtended == null) {
                try {
                    load();
                } catch (JctResourceException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            return simApiExtended;
        }
    }

    /**
     * Starts a thread that runs the program until a certain tick is reached or it is paused.
     */
    public void start() {
        synchronized (lock) {
            if (isThreadRunning) {
                throw new JctUncheckedException("A thread is already running, call stop() first");
            }

            // Cleared before the thread starts, or a stop request left from an earlier pause would
            // end the new thread at once.
            isThreadRequestedToStop = false;
            new Thread(this::simRunner).start();
        }
        // The wait is outside the lock, because the new thread takes the lock before it reports
        // running. A start timeout is only logged, and start() returns anyway.
        try {
            TimeUtils.waitUntilWithNoCheckedExceptionAllowed(() -> isThreadRunning, 5, 2000, "Waiting for SIM thread to start");
        } catch (JctTimeoutException e) {
            log.warn("Time out");
        }
    }

    private void simRunner() {
        log.debug("Running SIM thread...");

        updateTimeReference();
        log.debug("startTime=" + startTime);

        // Set only after the time reference is taken, so start() returns with pacing already
        // initialised.
        isThreadRunning = true;
        // runUntilTicks of 0 or less means no tick limit. Otherwise the loop ends once the cycle
        // counter reaches it, or when a stop is requested.
        try {
            while ((runUntilTicks <= 0L || getSimApiExtended().get_cycle_counter() < runUntilTicks) && !isThreadRequestedToStop) {

                log.debug("Calling run_cycles(1)...");
                getSimApiExtended().run_cycles(1);

                NanoJProgramJnaLibrary aliasNanoJUser = nanoJ;
                if (aliasNanoJUser != null) {
                    runNanojProgram(aliasNanoJUser);
                }

                try {
                    waitUntilTimeForNextTick();
                } catch (Exception e) {
                    log.error("An exception occured", e);
                    // Any failure while waiting stops the loop, which then clears isThreadRunning.
                    isThreadRequestedToStop = true;
                }
            }
        } finally {
            isThreadRunning = false;
        }
    }

    private void runNanojProgram(NanoJProgramJnaLibrary nanoJUser) {
        log.debug("NanoJ state: " + nanoJUser.get_state());

        // check for overruns (state 1: program still running)
        while (nanoJUser.get_state() == 1) {

            String message = "NanoJ program overrun, waiting for NanoJ program to yield...";
            log.warn(message);
            try {
                TimeUtils.sleep(1, message);
            } catch (JctTimeoutException e) {
                log.debug("Interrupted", e);
                throw new RuntimeException("Interrupted", e);
            }
        }

        // release the yield flag to let the NanoJ program continue its work
        nanoJUser.release_yield();
    }

    private void updateTimeReference() {
        // Start time and cycle counter are taken together as the reference point for pacing.
        startTime = now();
        tickAtStartTime = getSimApiExtended().get_cycle_counter();
    }

    public void pause() {
        // Does not take lock. It only requests the stop and waits for the thread to clear
        // isThreadRunning.
        isThreadRequestedToStop = true;
        try {
            TimeUtils.waitUntilWithNoCheckedExceptionAllowed(() -> !isThreadRunning, 5, 1000, "Waiting for SIM thread to pause");
        } catch (JctTimeoutException e) {
            log.error("Time out", e);
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private void waitUntilTimeForNextTick() throws InterruptedException {
        // A factor of 0 or below means no pacing: cycles run as fast as possible.
        if (timeAccelerationFactor <= 0) {
            return;
        }

        // calculate time when next tick should occur
        long nextTick = getSimApiExtended().get_cycle_counter() + 1;
        // At factor 1.0, one tick takes 1 ms. Example: factor 2.0, tickAtStartTime 100, nextTick
        // 301 gives startTime + 100 ms, since the cast truncates 100.5.
        long timeOfNextTick = startTime + (long) ((nextTick - tickAtStartTime) / timeAccelerationFactor);

        // wait for next tick to occur
        long timeToSleepMs = timeOfNextTick - now();
        if (timeToSleepMs > 0) {
            Thread.sleep(timeToSleepMs);
        } else if (timeToSleepMs <= -100) {
            log.debug("Running late, time to sleep = " + timeToSleepMs + "ms");
        }
        // else dont sleep yet
    }

    public boolean isThreadRunning() {
        return isThreadRunning;
    }

    /**
     * Set additional ticks to run.
     * 
     * @param additionalTicks
     *            0 means run infinitely
     */
    public void setTicksToRun(long additionalTicks) {
        // 0 removes the limit. Any other value counts from the current cycle counter: at counter
        // 500, 20 gives a limit of 520.
        if (additionalTicks == 0) {
            runUntilTicks = 0;
        } else {
            runUntilTicks = getSimApiExtended().get_cycle_counter() + additionalTicks;
        }
    }

    /**
     * Set the time acceleration factor.
     * 
     * @param factor
     *            0 means dont wait, 1.0 means run at normal speed, 2.0 means run twice as fast...
     */
    public void setTimeAccelerationFactor(double factor) {
        // The reference is reset first, so ticks already run at the old rate do not shift the next
        // deadline.
        updateTimeReference();
        timeAccelerationFactor = factor;
    }

    public void setNanoJ(NanoJProgramJnaLibrary nanoJUser) {
        this.nanoJ = nanoJUser;
    }

    /**
     * Callers can synchronize on this to group several calls without interleaving load, unload or
     * other lifecycle changes.
     */
    public Object getLock() {
        return lock;
    }

}
