package com.mitatro.jct.od;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.firmware.FirmwareCharacteristicsReader;
import com.mitatro.jct.restart.FirmwareRestartDelegate;
import com.mitatro.jct.utils.TimeUtils;

public class SaveAndRestoreDelegate {

    /**
     * Object dictionary address for write(SAVE).
     */
    protected final static OdAddress SAVE_ADDRESS = new OdAddress(0x1010, 0);

    /**
     * a value that writes any parameters to the non-volatile memory
     * (necessary for accepting changed parameter values after reboot).
     */
    protected final static long SAVE_VALUE = 0x65766173; // save

    /**
     * Object dictionary address for write(RESTORE).
     */
    protected final static OdAddress RESTORE_ADDRESS = new OdAddress(0x1011, 0);

    /**
     * a value that restores the factory settings after reboot.
     */
    protected final static long RESTORE_VALUE = 0x64616F6C; //load

    private OdDelegate odDelegate;
    private FirmwareRestartDelegate firmwareRestartDelegate;

    public SaveAndRestoreDelegate(OdDelegate odDelegate, FirmwareRestartDelegate firmwareRestartDelegate) {
        this.odDelegate = odDelegate;
        this.firmwareRestartDelegate = firmwareRestartDelegate;
    }

    /**
     * Write all values to non-volatile memory.
     *
     * @param subindex Subindex of the saving address.
     * @param timeoutMs timeout in milliseconds
     *
     * @throws JctProtocolException if there's a JCT error during its execution
     * @throws JctResourceException if there's a hardware error or error reported by the firmware
     * @see OdDelegate
     */
    public void save(int subindex, long timeoutMs)
            throws JctProtocolException, JctResourceException {
        OdAddress address = new OdAddress(SAVE_ADDRESS.getIndex(), subindex);
        odDelegate.writeRawNumber(address, SAVE_VALUE);

        //saving may take time, so the address is polled until it reports completion
        long pollingIntervalMs = 100L;
        TimeUtils.waitUntil(() -> {
            long value = odDelegate.readRawNumber(address);

            //the address reads 1 once saving has finished
            return value == 1;
        }, pollingIntervalMs, timeoutMs, "waiting for the SAVE command to be performed");
    }

    /**
     * Retrieves the factory settings.
     *
     * @param subindex Subindex of the saving address.
     *
     * @throws JctTimeoutException if the device is not connected in the given timeout.
     * @throws JctResourceException if there's a hardware error or error reported by the firmware
     * @throws JctProtocolException if there's a JCT error during its execution
     * @see OdDelegate
     */
    public void restore(int subindex)
            throws JctTimeoutException, JctResourceException, JctProtocolException {
        OdAddress address = new OdAddress(RESTORE_ADDRESS.getIndex(), subindex);

        boolean restoreDoesntCauseReboot =
                new FirmwareCharacteristicsReader(odDelegate)
                        .isEnabled(FirmwareCharacteristicsReader.Characteristic.RESTORE_DOESNT_CAUSE_REBOOT);

        FirmwareRestartDelegate.ExecutionBlock restoreOrder = () -> {
            odDelegate.writeRawNumber(address, RESTORE_VALUE);
        };
        if (restoreDoesntCauseReboot) {
            restoreOrder.execute();
        } else {
            //restoring causes a reboot, so it is run through the restart delegate
            firmwareRestartDelegate.executeCodeThatCausesRestart(() -> restoreOrder.execute());
        }
    }
}
