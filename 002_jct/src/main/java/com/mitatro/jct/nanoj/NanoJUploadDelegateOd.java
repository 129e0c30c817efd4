/*
 * Uploads NanoJ programs through the object dictionary. An upload first erases the stored program,
 * waits for the drive to answer again and restarts its firmware, and only then writes the new
 * bytes to the NanoJ domain. Both public operations hold the same lock, so an upload and a delete
 * on this instance never interleave.
 */
package com.mitatro.jct.nanoj;

import com.mitatro.jct.domain.DomainControl;
import com.mitatro.jct.domain.DomainDelegate;
import com.mitatro.jct.domain.DomainDelegate.Domain;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.restart.FirmwareRestartDelegate;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;

public class NanoJUploadDelegateOd extends NanoJUploadDelegate {

    private static final long WAIT_TIMEOUT_ERASE_NANOJ = 5000;

    private static final int IDENTITY_OBJECT = 0x1018;
    private static final int VENDOR_SUBINDEX = 0x01;

    /**
     * Java monitors are reentrant, so uploadProgram can call deleteCurrentProgram while already
     * holding this lock.
     */
    private final Object lock = new Object();

    protected DomainDelegate odDomainDelegate;
    protected FirmwareRestartDelegate restartDelegate;

    private OdDelegate odDelegate;

    public NanoJUploadDelegateOd(OdDelegate odDelegate) {
        this.odDelegate = odDelegate;
        this.odDomainDelegate = new DomainDelegate(odDelegate);
        this.restartDelegate = new FirmwareRestartDelegateFactory().create(odDelegate);
    }

    @Override
    public void uploadProgram(byte[] data) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            this.deleteCurrentProgram();

            odDomainDelegate.writeFileToDomain(data, Domain.NANO_J);
        }
    }

    @Override
    public void deleteCurrentProgram() throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            odDomainDelegate.sendDomainCommand(Domain.NANO_J, DomainControl.ERASE_FLASH);
            // The wait never throws, so if 5000 ms pass without an answer the firmware restart is
            // still issued.
            waitForEraseNanoJ();
            restartDelegate.restartFirmware();
        }
    }

    /**
     * Reads object 1018.1 until it answers or the timeout elapses.
     * Exceptions are expected while the NanoJ program is being erased.
     */
    private void waitForEraseNanoJ() {
        long time = System.currentTimeMillis();
        // Reads repeat back to back with no pause, and the first successful read of 1018:01 ends
        // the wait. Each failure is logged, with its stack trace at trace level and otherwise as a
        // message at debug level.
        while (System.currentTimeMillis() < time + WAIT_TIMEOUT_ERASE_NANOJ) {
            try {
                odDelegate.readNumber(new OdAddress(IDENTITY_OBJECT, VENDOR_SUBINDEX));
                break;
            } catch (JctResourceException | JctProtocolException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Got exception while checking if the command to delete the nanoj program has succesfully terminated (exceptions are expected in this phase)", e);
                } else {
                    log.debug("Got exception while checking if the command to delete the nanoj program has succesfully terminated (exceptions are expected in this phase): " + e.toString());
                }
            }
        }
    }
}
