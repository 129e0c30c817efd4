/*
 * Moves files between the host and a device's flash domains by driving three object-dictionary
 * entries through OdDelegate: a data entry at 0x1f50, a control entry at 0x1f51 and a status entry
 * at 0x1f57, each addressed by the domain's subindex. A write sends an optional filename, an init
 * command, then each chunk of the file followed by a write-block command. After every command it
 * polls the status entry until a result appears. A read sends the filename and an init command,
 * then keeps requesting the next block and collecting its data until the device flags the last
 * one. A status other than the expected ones ends the transfer with a JctProtocolException.
 */
package com.mitatro.jct.domain;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.firmware.FirmwareHelper;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainDelegate {
    private final Log log = LogFactory.getLog(getClass());

    private static final int DOMAIN_DATA_IDX = 0x1f50;

    private static final int DOMAIN_CONTROL_IDX = 0x1f51;

    private static final int DOMAIN_STATUS_IDX = 0x1f57;

    private static final int UPLOAD_BLOCK_SIZE = 1024;

    private static final int BOOTLOADER_HEADER_SIZE = 32;

    /**
     * FIRMWARE chunks are larger by the header size: 1024 + 32 = 1056 bytes.
     */
    private static final int FIRMWARE_VIA_BOOTLOADER_UPLOAD_BLOCK_SIZE = UPLOAD_BLOCK_SIZE + BOOTLOADER_HEADER_SIZE;

    private OdDelegate odDelegate;

    /**
     * Stays null when built with the one-argument constructor, so writeBlocks checks it before
     * reporting.
     */
    private ProgressListener progressListener;

    /**
     * FIRMWARE and FIRMWARE_VIA_FIRMWARE share subindex 0x01, so they address the same entries.
     * They differ only in filename handling, chunk size and the finish step.
     */
    public enum Domain {
        FIRMWARE(0x01), NANO_J(0x02), DATA_FLASH(0x03), FIRMWARE_VIA_FIRMWARE(0x01);

        private int subindex;

        Domain(int subindex) {
            this.subindex = subindex;
        }

        public int getSubIndex() {
            return subindex;
        }
    }

    public DomainDelegate(OdDelegate odDelegate) {
        this.odDelegate = odDelegate;
    }

    public DomainDelegate(OdDelegate odDelegate, ProgressListener progressListener) {
        this.odDelegate = odDelegate;
        this.progressListener = progressListener;
    }

    /**
     * Only FIRMWARE_VIA_FIRMWARE gets a filename, which FirmwareHelper takes from the data bytes.
     * Other domains go on with an empty Optional.
     */
    public void writeFileToDomain(byte[] data, Domain domain) throws JctProtocolException, JctResourceException {
        Optional<String> filename = Optional.empty();

        if (domain == Domain.FIRMWARE_VIA_FIRMWARE) {
            filename = Optional.of(FirmwareHelper.getFilenameFromDataBytes(data));
        }

        writeFileToDomain(data, domain, filename);
    }

    /**
     * The order matters here. The filename must reach the data entry before WRITE_FILE_INIT, and
     * the init status must be OK before any chunk is sent. writeFilename ignores a filename given
     * for any domain other than FIRMWARE_VIA_FIRMWARE.
     */
    public void writeFileToDomain(byte[] data, Domain domain, Optional<String> filename)
            throws JctProtocolException, JctResourceException {

        if (filename.isPresent()) {
            writeFilename(domain, filename.get());
        }

        sendDomainCommand(domain, DomainControl.WRITE_FILE_INIT);

        checkDomainWriteStatusAndThrow(domain);

        writeBlocks(domain, data);

        finishTransfer(domain);

    }

    /**
     * Does nothing for other domains, so callers can pass a filename without checking the domain
     * first. The name is encoded as UTF-8 and goes to the same data entry that later carries the
     * file chunks.
     */
    private void writeFilename(Domain domain, String filename) throws JctProtocolException, JctResourceException {
        if (domain != Domain.FIRMWARE_VIA_FIRMWARE) {
            return;
        }
        log.debug("Write filename to domain: " + filename);
        this.odDelegate.writeBytesToDomain(getDataAddressForDomain(domain), filename.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only FIRMWARE_VIA_FIRMWARE gets an explicit finish command. Other domains end after the
     * status check of their last chunk.
     */
    private void finishTransfer(Domain domain) throws JctProtocolException, JctResourceException {
        if (domain == Domain.FIRMWARE_VIA_FIRMWARE) {
            sendDomainCommand(domain, DomainControl.WRITE_FILE_FINISH);
            checkDomainWriteStatusAndThrow(domain);
        }
    }

    /**
     * Rejects a null or empty name for every domain, even those for which writeFilename then sends
     * nothing.
     */
    public void eraseFileviaDomain(Domain domain, String filename)
            throws JctProtocolException, JctResourceException {
        if (filename == null || filename.equals("")) {
            throw new JctProtocolException("Invalid filename");
        }

        writeFilename(domain, filename);

        sendDomainCommand(domain, DomainControl.ERASE_FLASH);

        checkDomainWriteStatusAndThrow(domain);
    }

    public byte[] readFileFromDomain(Domain domain, String filename)
            throws JctProtocolException, JctResourceException {

        if (filename == null || filename.equals("")) {
            throw new JctProtocolException("Invalid filename");
        }

        writeFilename(domain, filename);

        sendDomainCommand(domain, DomainControl.INIT_READ_FILE);

        // This check accepts OK and both block-ready states. The next check narrows it so that
        // only OK is allowed right after init.
        final DomainStatus domainStatus = checkDomainReadStatusAndThrow(domain);

        if (domainStatus != DomainStatus.OK) {
            throw new JctProtocolException(
                    "Invalid Domain status. Expect \"" + DomainStatus.OK.getName() + "\", but got: \""
                            + domainStatus.getName() + "\"");
        }

        final List<Byte> fileContent = readAllBlocks(domain);

        sendDomainCommand(domain, DomainControl.READ_FILE_FINISHED);

        // The returned status is not used here. The call still throws on an error status or a
        // timeout before any data is returned.
        checkDomainReadStatusAndThrow(domain);

        return ArrayUtils.toPrimitive(fileContent.toArray(new Byte[fileContent.size()]));
    }

    /**
     * Each pass requests one block, waits for a ready status, then reads the whole data entry. The
     * loop ends only on LAST_READ_BLOCK_READY: for a file sent as three blocks the statuses run
     * READ_BLOCK_READY, READ_BLOCK_READY, LAST_READ_BLOCK_READY.
     */
    private List<Byte> readAllBlocks(Domain domain) throws JctProtocolException, JctResourceException {
        final List<Byte> fileRead = new ArrayList<>();
        boolean readFinished = false;

        while (!readFinished) {

            sendDomainCommand(domain, DomainControl.READ_FILE_LOAD_NEXT_BLOCK);

            final DomainStatus domainStatus = checkDomainReadStatusAndThrow(domain);

            // checkDomainReadStatusAndThrow lets OK through, but it is rejected here, because
            // inside the loop only a block-ready status means data is waiting.
            if (domainStatus != DomainStatus.READ_BLOCK_READY &&
                    domainStatus != DomainStatus.LAST_READ_BLOCK_READY) {
                throw new JctProtocolException(
                        "Invalid Domain status. Expect \"" + DomainStatus.READ_BLOCK_READY.getName()
                                + "\" or \"" + DomainStatus.LAST_READ_BLOCK_READY.getName()
                                + "\", but got: \""
                                + domainStatus.getName() + "\"");
            }

            final List<Byte> newData = Arrays.asList(ArrayUtils.toObject(this.odDelegate
                    .readBytesFromDomain(getDataAddressForDomain(domain))));

            fileRead.addAll(newData);

            if (domainStatus == DomainStatus.LAST_READ_BLOCK_READY) {
                readFinished = true;
            }

        }

        return fileRead;
    }

    /**
     * The switch only logs the command and its hex code. Every DomainControl constant has a case,
     * so the default branch is not reached for a non-null command. The command code is then
     * written as a number to the domain's control entry.
     */
    public void sendDomainCommand(Domain domain, DomainControl command) throws JctProtocolException, JctResourceException {

        switch (command) {
            case ERASE_FLASH:
                log.debug("Send >>Erase<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.ERASE_FLASH.getCommand()));
                break;
            case WRITE_FILE_INIT:
                log.debug("Send >>INIT WRITE<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.WRITE_FILE_INIT.getCommand()));
                break;
            case WRITE_BLOCK_TO_FLASH:
                log.debug("Send >>WRITE DATABLOCK<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.WRITE_BLOCK_TO_FLASH.getCommand()));
                break;
            case WRITE_FILE_FINISH:
                log.debug("Send >>FINISH WRITE<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.WRITE_FILE_FINISH.getCommand()));
                break;
            case INIT_READ_FILE:
                log.debug("Send >>INIT READ<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.INIT_READ_FILE.getCommand()));
                break;
            case READ_FILE_LOAD_NEXT_BLOCK:
                log.debug("Send >>LOAD NEXT READ BLOCK<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.READ_FILE_LOAD_NEXT_BLOCK.getCommand()));
                break;
            case READ_FILE_FINISHED:
                log.debug("Send >>FINISH READ<< Cmd to domain: " + getControlAddressForDomain(domain) + " " + Long
                        .toHexString(DomainControl.READ_FILE_FINISHED.getCommand()));
                break;

            default:
                throw new JctProtocolException("Invalid domain command");
        }

        this.odDelegate.writeNumber(getControlAddressForDomain(domain), command.getCommand());

    }

    private OdAddress getControlAddressForDomain(Domain domain) {
        return new OdAddress(DOMAIN_CONTROL_IDX, domain.getSubIndex());
    }

    private OdAddress getStatusAddressForDomain(Domain domain) {
        return new OdAddress(DOMAIN_STATUS_IDX, domain.getSubIndex());
    }

    private OdAddress getDataAddressForDomain(Domain domain) {
        return new OdAddress(DOMAIN_DATA_IDX, domain.getSubIndex());
    }

    /**
     * Splits the data into consecutive chunks of the domain's size. Each chunk is written to the
     * data entry and committed with WRITE_BLOCK_TO_FLASH, and OK is awaited before the next one is
     * sent. Example: 2500 bytes for NANO_J give chunks at offsets 0, 1024 and 2048 of 1024, 1024
     * and 452 bytes, while FIRMWARE gives 1056, 1056 and 388. Empty data sends nothing.
     */
    public void writeBlocks(Domain domain, byte[] data) throws JctProtocolException, JctResourceException {

        int uploadSize = 0;

        if (domain == Domain.NANO_J || domain == Domain.DATA_FLASH || domain == Domain.FIRMWARE_VIA_FIRMWARE) {
            uploadSize = UPLOAD_BLOCK_SIZE;
        } else if (domain == Domain.FIRMWARE) {
            uploadSize = FIRMWARE_VIA_BOOTLOADER_UPLOAD_BLOCK_SIZE;
        }

        for (int index = 0; index < data.length; index += uploadSize) {

            // Reports the offset of the chunk about to be sent, so the values run 0, 1024, 2048
            // out of 2500.
            if (Objects.nonNull(progressListener)) {
                progressListener.accept(new ProgressState(index, data.length, "Send blocks"));
            }

            // Trims the final chunk to the bytes that remain.
            final int length = Math.min(uploadSize, data.length - index);

            final byte[] block = Arrays.copyOfRange(data, index, index + length);

            log.debug("Write datablock to domain: " + getDataAddressForDomain(domain) + " Bytes: " + length);

            this.odDelegate.writeBytesToDomain(getDataAddressForDomain(domain), block);

            sendDomainCommand(domain, DomainControl.WRITE_BLOCK_TO_FLASH);

            checkDomainWriteStatusAndThrow(domain);
        }
    }

    /**
     * Only OK passes. Any error status throws, and so does INTERRUPTED, which pollFlashStatus also
     * returns after a timeout.
     */
    private void checkDomainWriteStatusAndThrow(Domain domain)
            throws JctProtocolException, JctResourceException {

        final DomainStatus status = pollFlashStatus(domain);

        if (status != DomainStatus.OK) {
            throw new JctProtocolException(
                    "Upload failed. The status of the flash write was: " + status + ", and not " + DomainStatus.OK
                            .getName());
        }
    }

    /**
     * Accepts OK and both block-ready states and returns the status so callers can tell them
     * apart. Error states and INTERRUPTED throw.
     */
    private DomainStatus checkDomainReadStatusAndThrow(Domain domain)
            throws JctProtocolException, JctResourceException {

        final DomainStatus status = pollFlashStatus(domain);

        if (status != DomainStatus.OK && status != DomainStatus.READ_BLOCK_READY &&
                status != DomainStatus.LAST_READ_BLOCK_READY) {
            throw new JctProtocolException(
                    "Read File failed. The status of the flash read was: " + status.getName()
                            + ", and not " + DomainStatus.OK.getName());
        }

        return status;
    }

    /**
     * Reads the status entry up to 10 times with a 50 ms sleep before each read, so it waits at
     * least about 500 ms before giving up with INTERRUPTED. An error state, OK or a block-ready
     * state ends polling at once. Any other known value, such as FLASH_IN_PROCESS, leads to
     * another try, and an unknown code throws immediately.
     */
    private DomainStatus pollFlashStatus(Domain domain) throws JctProtocolException, JctResourceException {

        final int maxTries = 10;

        for (int i = 0; i < maxTries; ++i) {

            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (final InterruptedException e) {
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and returns INTERRUPTED, which both status checks
                // turn into a JctProtocolException.
                return DomainStatus.INTERRUPTED;
            }

            long statusForDomain = getStatusForDomain(domain);

            log.debug("Domain status: " + statusForDomain);
            final Optional<DomainStatus> optionalDomainStatus = DomainStatus.valueOf(statusForDomain);

            if (!optionalDomainStatus.isPresent()) {
                throw new JctProtocolException("Got unknonw Domain status: " + statusForDomain);
            }

            final DomainStatus domainStatus = optionalDomainStatus.get();

            if (domainStatus == DomainStatus.WRITTING_ERROR ||
                    domainStatus == DomainStatus.WRONG_ADDRESS || domainStatus == DomainStatus.READING_ERROR) {
                log.error(domainStatus.getName());
                return domainStatus;
            }

            if (domainStatus == DomainStatus.READ_BLOCK_READY ||
                    domainStatus == DomainStatus.LAST_READ_BLOCK_READY || domainStatus == DomainStatus.OK) {
                log.debug(domainStatus.getName());
                return domainStatus;
            }

            log.debug("Domain status: " + domainStatus);

        }

        log.error(DomainStatus.INTERRUPTED.getName());

        return DomainStatus.INTERRUPTED;
    }

    /**
     * Reads the raw status number once, without polling or mapping it to DomainStatus.
     */
    public long getStatusForDomain(Domain domain) throws JctProtocolException, JctResourceException {
        log.debug("Read Status from domain: " + getStatusAddressForDomain(domain));
        return this.odDelegate.readNumber(getStatusAddressForDomain(domain));
    }

}
