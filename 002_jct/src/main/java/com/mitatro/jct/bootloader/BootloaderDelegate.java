/*
 * Drives a device bootloader through a command protocol whose transport is left to subclasses
 * through sendAndExpectAnswer and send. Almost every operation first calls assertCommandMode,
 * which runs a MAGIC exchange and throws unless the bootloader answers with success. It then
 * builds a Command, sends it and checks the decoded answer. Flashing parses file data into
 * commands with the injected functions object, compares product, hardware and fieldbus tags in the
 * file with values read from the device, and then sends the commands one by one while reporting
 * progress. A baudrate change is followed by a reboot that does not wait for a reply, then a fixed
 * one-second pause.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.EndianUtil;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.functions.BootloaderFunctions;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.can.OdDelegateCan;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.fieldbus.FieldBusEncoder;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.progress.ProgressListener;
import com.mitatro.jct.progress.ProgressState;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.Disposable;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BootloaderDelegate implements Disposable {

	/**
	 * Separator placed between the device value and the accepted list in the error logs of
	 * checkValidity.
	 */
	private static final String VALID_TEXT = " , Valid: ";
	private static final String GOT_UNEXPECTED_ANSWER_FROM_BOOTLOADER = "Got unexpected answer from bootloader: ";
	/**
	 * Sentinel -1. getHwGroup and getFieldBuses return it when the version2 answer cannot be
	 * decoded. In checkValidity it marks a file tag or device value that is skipped instead of
	 * compared.
	 */
	private static final int EMPTY_BYTES = -1;

	/**
	 * Logger named after the runtime subclass, so messages show which transport produced them.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Builds commands and splits firmware file data into commands. It is used for MAGIC, version,
	 * UID, erase and reboot commands; baudrate, bitrate and controller selection build theirs with
	 * a fresh BootloaderFunctionsStandard instead.
	 */
	protected BootloaderFunctions functions;

	public BootloaderDelegate(BootloaderFunctions functions) {
		this.functions = functions;
	}

	/**
	 * Sends MAGIC with no payload and fails if the reply is empty or its trimmed text is not a
	 * success answer. assertCommandMode, isInCommandMode and activateCommandMode all rest on this
	 * one exchange. The 512 fills the argument slot that rebootBootloaderWithNormalCommand fills
	 * with its protocolVersion.
	 */
	public void performMagicTransaction() throws JctProtocolException, JctResourceException {
		log.debug("sending MAGIC command...");
		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE, CommandType.MAGIC_CMD.getId(),
				512, new byte[0]);
		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		if (byteAnswer.length == 0) {
			throw new JctProtocolException("No connection to the bootloader, answer was empty.");
		}

		String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer).trim();
		if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
			throw new JctProtocolException(GOT_UNEXPECTED_ANSWER_FROM_BOOTLOADER + answer);
		}
	}

	/**
	 * Tries to execute a Magic transaction.
	 * @return true, if we are in the command mode.
	 *         false, if not.
	 */
	public boolean isInCommandMode() {
		boolean isInCommandMode = true;
		// Any protocol or resource failure counts as not being in command mode, and the cause is
		// dropped. The probe still sends a real MAGIC command to the device.
		try {
			performMagicTransaction();
		} catch (JctProtocolException | JctResourceException exception) {
			isInCommandMode = false;
		}

		return isInCommandMode;
	}

	/**
	 * Activate the command mode and wait for the activation to finish.. If this doesn't work, an exception
	 * is thrown.
	 * @param timeoutMs	The numbers of millisecond we are waiting for the activation to finish.
	 * @throws JctTimeoutException	Thrown when activation takes to long.
	 */
	public void activateCommandMode(final long timeoutMs) throws JctTimeoutException {
		log.debug("activate command mode...");
		// The timeout is checked only after a failed attempt, so at least one MAGIC is sent even
		// with timeoutMs 0. With 1000 ms and 100 ms polling, about ten attempts are made if each
		// exchange is quick, and the last failure becomes the cause of the timeout.
		long start = System.currentTimeMillis();
		long pollingMs = 100;
		while (true){
			Exception exception = null;
			try {
				performMagicTransaction();
				return;
			} catch (JctProtocolException | JctResourceException e) {
				exception = e;
			}

			if ((System.currentTimeMillis() - start) > timeoutMs) {
				throw new JctTimeoutException("Timeout while trying to activate bootloader", exception);
			}

			TimeUtils.sleep(pollingMs, "Waiting for the activation of the bootloader");
		}
	}

	/**
	 * Change the bitrate and restart the bootloader.
	 * <p> The change only works for Od delegates derived from OdDelegateCan.
	 *
	 * @param bitrate The new bitrate to be set.
	 * @throws JctProtocolException Thrown, if this is called on a not OdDelegateCan based Od Delegate.
	 */
	public void changeBitrateAndRestart(Bitrate bitrate) throws JctProtocolException, JctResourceException {
		// Only the CAN delegate accepts a bitrate. The payload is the four fixed bytes followed by
		// the bytes of the bitrate's OD code, sent as CHANGE_BAUDRATE.
		if ( !(this instanceof BootloaderDelegateCan)){
			throw new JctProtocolException("The command to change the bitrate is only possible for bootloader delegate based on either OdDelegateCan.");
		}

		byte [] data = new byte[] {30+2, 0x05, 0, 0};
		data = ArrayUtils.addAll(data, ArrayUtil.intToBytes(bitrate.getOdCode()));

		Command bootloaderCommand = new BootloaderFunctionsStandard().createCommand(EncryptionType.NONE, CommandType.CHANGE_BAUDRATE.getId(),
				512, data);

		changeBaudrateAndRestart(bootloaderCommand);
	}

	/**
	 * Change the baudrate and restart the bootloader.
	 * <p> The change only works for Od delegates derived from OdDelegateCan, or OdDelegateModbusSerial.
	 *
	 * @param baudRate The new baudrate to be set.
	 * @throws JctProtocolException Thrown, if this is called on a not valid Od Delegate.
	 */
	public void changeBaudrateAndRestart(BaudRate baudRate) throws JctProtocolException, JctResourceException {
		//Baudrate could be set by OdDelegateCan and OdDelegateModbusSerial
        if ( !(this instanceof BootloaderDelegateOd) ){
            throw new JctProtocolException("The command to change the baudrate is only possible for bootloader delegate based on either OdDelegateCan or OdDelegateModbusSerial.");
        }

		// This second check looks at the wrapped OD delegate rather than this class, so a
		// BootloaderDelegateOd over any other transport is rejected here.
		OdDelegate odDelegate = ((BootloaderDelegateOd) this).odDelegate;

        if ( !(odDelegate instanceof OdDelegateCan) && !(odDelegate instanceof OdDelegateModbusSerial) ){
            throw new JctProtocolException("The command to change the baudrate is only possible for bootloader delegate based on either OdDelegateCan or OdDelegateModbusSerial.");
        }

        // Same layout as the bitrate request, but with a different second byte and the numeric
        // baud rate appended instead of an OD code.
        byte [] data = new byte[] {30+2, 0x2a, 0, 0};
		data = ArrayUtils.addAll(data, ArrayUtil.intToBytes(baudRate.getBaudRate()));

		Command bootloaderCommand = new BootloaderFunctionsStandard().createCommand(EncryptionType.NONE, CommandType.CHANGE_BAUDRATE.getId(),
                512, data);

		changeBaudrateAndRestart(bootloaderCommand);
	}

	/**
	 * Shared tail of both public change methods. It confirms command mode and needs the exact
	 * trimmed answer "OKAY" rather than isAnswerSuccess. It then reboots without reading a reply.
	 */
	private void changeBaudrateAndRestart(final Command bootloaderCommand) throws JctProtocolException, JctResourceException {
		assertCommandMode();

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer).trim();
		if (!"OKAY".equals(answer)) {
			throw new JctProtocolException(GOT_UNEXPECTED_ANSWER_FROM_BOOTLOADER + answer);
		}

		//nach dem Senden muss gewartet und der Bootloader neu gestartet werden
		this.rebootBootloader(false);

		//Warten auf Neustart
		TimeUtils.sleep(1000L, "Wait for bootloader to reboot");
	}

	/**
	 * Selects remote controller
	 *
	 * @param controllerNumber
	 * @throws JctProtocolException
	 */
	public void selectController(int controllerNumber) throws JctProtocolException, JctResourceException {
		// The controller number becomes a big-endian long payload, and the command goes out with
		// 768 in the slot where the other commands pass 512.
		byte[] data = EndianUtil.toBigEndianLong(controllerNumber);

		Command bootloaderCommand = new BootloaderFunctionsStandard().createCommand(EncryptionType.NONE,
				CommandType.SELECT_CONTROLLER.getId(),
				768, data);

		// Needs the exact trimmed answer "OKAY". rebootBootloaderWithNormalCommand calls this
		// method and tolerates its protocol failure.
		assertCommandMode();

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer).trim();
		if (!"OKAY".equals(answer)) {
			throw new JctProtocolException(GOT_UNEXPECTED_ANSWER_FROM_BOOTLOADER + answer);
		}
	}

	/**
	 * Transport hook that sends one command and returns the raw answer bytes. The callers here
	 * decode those bytes with AnswerMessageDecoder.
	 */
	public abstract byte[] sendAndExpectAnswer(Command bootloaderCommand)
			throws JctProtocolException, JctResourceException;

	/**
	 * Each call costs a MAGIC and a GET_VERSION round trip. Callers that need several fields can
	 * call getBootloaderValues once and read them from the result.
	 */
	public long getBootloaderVersion() throws JctProtocolException, JctResourceException {
		log.debug("Get Bootloader Version");

		VersionValues values = getBootloaderValues();
		return values.getBootloaderVersion();
	}

	public String getBootloaderReleaseTag() throws JctProtocolException, JctResourceException {
		log.debug("Get Bootloader Release Tag");

		VersionValues values = getBootloaderValues();
		return values.getBootloaderReleaseTag();
	}

	/**
	 * Shared by the version getters and by checkValidity, which may call it twice in one flash.
	 */
	public VersionValues getBootloaderValues() throws JctProtocolException, JctResourceException {
		log.debug("Get Bootloader Values");
		assertCommandMode();

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.GET_VERSION.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		return AnswerMessageDecoder.deconstructVersionMessage(byteAnswer);
	}

	/**
	 * @return the unifying UID as string
	 */
	public String getUid() throws JctProtocolException, JctResourceException {
		log.debug("Get UID");

		assertCommandMode();

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.GET_UID.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);

		// The answer payload is returned as a hexadecimal string, not decoded as text.
		return AnswerMessageDecoder.getCommandDataAsHexadecimalString(byteAnswer);
	}

	/**
	 * Returns an empty Optional when the GET_VERSION2 answer cannot be decoded.
	 */
	public Optional<Version2Values> getBootloaderValues2() throws JctProtocolException, JctResourceException {
		assertCommandMode();

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.GET_VERSION2.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		return AnswerMessageDecoder.deconstructVersion2Message(byteAnswer);
	}

	/**
	 * Sends the same GET_VERSION2 request as getBootloaderValues2 but returns -1 instead of an
	 * empty Optional. checkValidity reads -1 as a reason to skip the hardware group check.
	 */
	public int getHwGroup() throws JctProtocolException, JctResourceException {
		log.debug("Get HW group");

		assertCommandMode();

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.GET_VERSION2.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		Optional<Version2Values> version2Message = AnswerMessageDecoder.deconstructVersion2Message(byteAnswer);

		if ( version2Message.isPresent() ){
			return version2Message.get().getHwGroup();
		}else{
			return EMPTY_BYTES;
		}
	}

	/**
	 * Same pattern for the fieldbus bit mask; a result of -1 turns the fieldbus check in
	 * checkValidity off.
	 */
	public int getFieldBuses() throws JctProtocolException, JctResourceException {
		log.debug("Get fieldbuses");

		assertCommandMode();

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.GET_VERSION2.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);
		Optional<Version2Values> version2Message = AnswerMessageDecoder.deconstructVersion2Message(byteAnswer);

		if ( version2Message.isPresent() ){
			return version2Message.get().getFieldBuses();
		}else{
			return EMPTY_BYTES;
		}
	}

	/**
	 * starts the firmware
	 */
	public abstract void startFirmware() throws JctProtocolException, JctResourceException;

	/**
	 * The command is built directly with the CommandGeneral builder rather than the functions
	 * object. The answer is checked without trimming, and on failure the raw reply bytes go into
	 * the exception.
	 */
	public void writeToOtp(int offset, byte[] data) throws JctProtocolException, JctResourceException {
		log.debug("Write to OTP");

		assertCommandMode();

		// Four header bytes precede the data, so 16 data bytes give a 20-byte payload.
		byte[] modData = new byte[4 + data.length];

		addIntoAnArray(modData, ArrayUtil.bigIntToByteArray(offset), 0);
		addIntoAnArray(modData, ArrayUtil.bigIntToByteArray(data.length), 2);

		//offset at 0, length at 2, data from 4 on
		addIntoAnArray(modData, data, 4);

		Command otpCommand = new CommandGeneral.CommandGeneralBuilder()
			.withCommand(CommandType.WRITE_OTP.getId())
			.withData(modData)
			.build();

		byte[] bytes = sendAndExpectAnswer(otpCommand);
		String answer = AnswerMessageDecoder.getCommandDataAsString(bytes);
		if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
			throw new JctProtocolException("Bootloader reported an error: " + Arrays.toString(bytes));
		}
	}

	/**
	 * Flash a firmwarefile.
	 *
	 * @param firmwareFile The File to be flashed
	 * @param progressListener The progressListener
	 */
	public void flashFirmware(final File firmwareFile, final ProgressListener progressListener) throws JctProtocolException, JctResourceException {
		log.debug("Flash firmware");

		// A missing file is reported as a resource error before any read. Read failures are
		// wrapped together with the absolute path, and command mode is checked only after the
		// whole file has been read.
		if (!firmwareFile.exists()) {
			throw new JctResourceException("The firmware file does not exist.");
		}

		try {
			flashFirmware(FileUtils.readFileToByteArray(firmwareFile), progressListener);
		} catch (IOException e) {
			throw new JctResourceException("Unable to read firmware file: " + firmwareFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Flash a firmwarefile specified as byte array.
	 *
	 * @param firmwareFileData The Data of the file to be flashed
	 * @param progressListener The progressListener
	 */
	public void flashFirmware(final byte[] firmwareFileData, final ProgressListener progressListener) throws JctProtocolException, JctResourceException {
		// Command mode is confirmed once, up front; flashFirmwareInternal does not check it again
		// between commands.
		assertCommandMode();

		flashFirmwareInternal(firmwareFileData, progressListener);
	}

	/**
	 * Unlike most operations, this one does not call assertCommandMode first; it only checks the
	 * trimmed reply.
	 */
	public void eraseDataflashChip() throws JctProtocolException, JctResourceException {
		log.debug("Erase Dataflash");

		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.ERASE_DATAFLASH_CHIP.getId(),
				512, new byte[0]);

		byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);

		String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer).trim();
		if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
			throw new JctProtocolException(GOT_UNEXPECTED_ANSWER_FROM_BOOTLOADER + answer);
		}
	}

	/**
	 * Send hook for cases where no reply is read back, as in rebootBootloaderWithNormalCommand
	 * with waitForAnswser false.
	 */
	protected abstract void send(Command bootloaderCommand)
			throws JctProtocolException, JctResourceException;

	protected void flashFirmwareInternal(final byte[] firmwareFileData, final ProgressListener progressListener)
			throws JctProtocolException, JctResourceException {

		if (firmwareFileData == null || firmwareFileData.length == 0) {
			throw new JctResourceException("The firmware/bootloader file data is empty.");
		}

		// The file is parsed and validated against the device before anything is written, so a
		// mismatching file fails with no flash command sent. The validation itself sends MAGIC and
		// version queries to the device.
		List<Command> bootloaderCommands = functions.getCommandsFromFileData(firmwareFileData);
		if (!checkValidity(bootloaderCommands)) {
			throw new JctProtocolException("The firmware/bootloader update file does not fit the connected controller.");
		}

		// Progress runs from 0 to N and ends with one more N/N. With three commands the listener
		// sees 0/3 before the loop, then 1/3, 2/3 and 3/3 for the commands, then 3/3 with the
		// success text.
		int progressCounter = 0;
		int progressMax = bootloaderCommands.size();

		progressListener.accept(new ProgressState(progressCounter++, progressMax, "Flashing firmware/bootloader..."));

		for (Command bootloaderCommand : bootloaderCommands) {

			// An id unknown to CommandType is mapped to UNKOWN and logged with the command bytes
			// as ASCII. It is still sent below.
			CommandType command = CommandType.fromId(bootloaderCommand.getCommand());
			if (null == command) {
				command = CommandType.UNKOWN;

				log.warn("Unknown command in firmware/bootloader file: "
						+ new String(bootloaderCommand.asArray(), StandardCharsets.US_ASCII));
			}
			// tell the current progress
			progressListener.accept(new ProgressState(progressCounter++, progressMax,  command.getDescription() + "..."));

			// Every listed type is sent and must produce an answer. Types with no branch below,
			// such as the erase types, START_ADDRESS and ADD_KEY_PD4C, accept whatever answer
			// comes back. Any type not listed, such as the PRODUCT_CODE, HW_GROUP and FIELD_BUSES
			// entries read by checkValidity, is only logged and never sent.
			switch (command) {
			case ADD_KEY:
			case ADD_KEY_PD4C:
			case CHECKSUM:
			case ERASE_DATABLOCK:
			case ERASE_DATAFLASH_CHIP:
			case EREASE_SECTOR:
			case START_ADDRESS:
			case WRITE_DATABLOCK_IN_DATAFLASH:
			case WRITE_DATABLOCK_IN_INTERNAL_FLASH:
			case WRITE_EEPROM:
			case WRITE_EEPROM_ESI:
			case SELECT_CONTROLLER:
			case UNKOWN: {
				// Any exception from this send ends the flash at the current command. Commands
				// already sent are not undone here.
				byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);

				if (command == CommandType.CHECK_VERSION) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);

					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Firmware does not match to bootloader!");
					}
				} else if (command == CommandType.CHECKSUM) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);

					// A CRC failure aborts the flash. A success is only logged, and the loop goes
					// on with the remaining commands.
					if (AnswerMessageDecoder.isAnswerSuccess(answer)) {
						log.debug("CRC check OK. Flash successfully written.");
					} else {
						throw new JctProtocolException("CRC FAILURE! Bootloader answer: " + answer);
					}

				} else if (command == CommandType.ADD_KEY) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);
					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Add key failed");
					}
				} else if (command == CommandType.WRITE_DATABLOCK_IN_INTERNAL_FLASH) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);
					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Write datablock in internal flash failed: " + answer);
					}
				} else if (command == CommandType.WRITE_DATABLOCK_IN_DATAFLASH) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);

					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Write dataflash failed");
					}
				} else if (command == CommandType.WRITE_EEPROM || command == CommandType.WRITE_EEPROM_ESI) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);

					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Failed to '" + command.getDescription()
								+"'. Bootloader answer was as follows: "
								+ new String(byteAnswer, StandardCharsets.US_ASCII));
					}

				} else if (command == CommandType.SELECT_CONTROLLER) {
					String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);

					if (!AnswerMessageDecoder.isAnswerSuccess(answer)) {
						throw new JctProtocolException("Select Controller failed!");
					}
				} else if (command == CommandType.UNKOWN) {
					log.warn("Unknown command was sent to bootloader. Bootloader answer was as follows: "
							+ new String(byteAnswer, StandardCharsets.US_ASCII));
				}
				break;
			}
			default: {
				log.debug("Unknown command was sent to bootloader: " + command);
			}
			}
		}

		// Reached only after every sent command passed its answer check.
		progressListener.accept(new ProgressState(progressMax, progressMax, "Firmware/Bootloader file flashed successfully"));
	}

	/**
	 * Returns true at once when the system property equals exactly "false"; any other value, or no
	 * value, keeps the checks. Each check queries the device only if the file carries at least one
	 * tag of that kind. A device value of -1 skips that check.
	 */
	boolean checkValidity(final List<Command> bootloaderCommands) throws JctProtocolException, JctResourceException {
		String checkFwProperty = System.getProperty("nanoflash.firmwareupdate.checkfw.enable");
		if (Objects.nonNull(checkFwProperty)
				&& checkFwProperty.equals("false")) {
			return true;
		}

		List<Integer> productIds = new ArrayList<>();
		List<Integer> hwVersions = new ArrayList<>();
		List<Integer> hwGroups = new ArrayList<>();
		Integer fieldBusEncoding = null;

		for (Command command : bootloaderCommands) {
			if (command.getCommand() == CommandType.PRODUCT_CODE.getId()) {
				// Reads the first four bytes of the data as an int. A value of -1 marks an empty
				// tag and is not collected.
				int productId = ArrayUtil.getAsInt(command.getData(), 0, 4);

				if (productId != EMPTY_BYTES) {
					log.debug("Valid Product Id: " + productId);
					productIds.add(productId);
				}
			} else if (command.getCommand() == CommandType.HW_GROUP.getId()) {
				int hwGroup = ArrayUtil.getAsInt(command.getData(), 0, 4);

				if (hwGroup != EMPTY_BYTES) {
					log.debug("Valid HW Group: " + hwGroup);
					hwGroups.add(hwGroup);
				}
			} else if (command.getCommand() == CommandType.CHECK_VERSION.getId()) {
				int version = ArrayUtil.getAsInt(command.getData(), 0, 4);
				if (version != EMPTY_BYTES) {
					log.debug("Valid Version: " + version);
					// The first four bytes of a CHECK_VERSION entry join the product ID list, and
					// bytes four to eight become the hardware version.
					productIds.add(version);
				}
				int hwVersion = ArrayUtil.getAsInt(command.getData(), 4, 8);
				if (hwVersion != EMPTY_BYTES) {
					log.debug("Valid HW Version: " + hwVersion);
					hwVersions.add(hwVersion);
				}
			} else if (command.getCommand() == CommandType.FIELD_BUSES.getId()) {
				// Only the last FIELD_BUSES entry counts, because each one overwrites the one
				// before.
				fieldBusEncoding = ArrayUtil.getAsInt(command.getData(), 0, 4);
			}
		}

		if (!productIds.isEmpty()) {
			// product ID 11 is always accepted
			int productID = getBootloaderValues().getProductID();
			if (productID != 11
					&& productID != EMPTY_BYTES
					&& !productIds.contains(productID)) {
				log.error("Product ID not found in Bootloader file: " + productID + VALID_TEXT + productIds);
				return false;
			}
		}

		if (!hwVersions.isEmpty()) {
			// A second GET_VERSION round trip, separate from the product ID query.
			int hwVersion = getBootloaderValues().getHardwareVersion();
			if (hwVersion != EMPTY_BYTES && !hwVersions.contains(hwVersion)) {
				log.error("HW Version not found in Bootloader file: " + hwVersion + VALID_TEXT + hwVersions);
				return false;
			}
		}

		if (!hwGroups.isEmpty()) {
			int hwGroup = getHwGroup();
			if (hwGroup != EMPTY_BYTES && !hwGroups.contains(hwGroup)) {
				log.error("Hw group not found in Bootloader file: " + hwGroup + VALID_TEXT + hwGroups);
				return false;
			}
		}

		if (fieldBusEncoding != null) {
			int supportedFieldBusEncoding = getFieldBuses();
			if (supportedFieldBusEncoding != EMPTY_BYTES) {
				int physicalFieldBusses = FieldBusEncoder.getPhysicalFieldBusEncoding(fieldBusEncoding);
				int supportedPhysicalFieldBusses = FieldBusEncoder.getPhysicalFieldBusEncoding(supportedFieldBusEncoding);

				// Only the physical parts of the two encodings are compared, and they must share
				// at least one bit. Physical masks 0b0110 and 0b0100 give 0b0100 and pass, while
				// 0b0110 and 0b1000 give 0 and fail.
				if ((physicalFieldBusses & supportedPhysicalFieldBusses) <= 0) {
					log.error("Fieldbusses not supported, supported: " + Integer.toBinaryString(supportedPhysicalFieldBusses)
							+ " , avaiailable: " + Integer.toBinaryString(physicalFieldBusses));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A two-byte src fills index and index+1. A one-byte src goes only to index+1, so dest[index]
	 * keeps its zero and the value becomes the second byte of a two-byte field. Any other length
	 * is copied whole, starting at index.
	 */
	private void addIntoAnArray(byte[] dest, byte[] src, int index) {
		if (src.length == 2) {
			dest[index] = src[0];
			dest[index + 1] = src[1];
		} else if (src.length == 1) {
			dest[index + 1] = src[0]; // a single byte goes into the second position
		} else {
			System.arraycopy(src, 0, dest, index, src.length);
		}
	}

	/**
	 * Each call costs one MAGIC round trip and throws the same exceptions as
	 * performMagicTransaction.
	 */
	protected void assertCommandMode() throws JctProtocolException, JctResourceException {
		//we do not have to check if we are in bootloader mode, because
		//performing a magic transaction will return either success or fail.
		//So we don't need an extra command for this.
		performMagicTransaction();
	}

	/**
	 * reboot the bootloader
	 */
	public abstract void rebootBootloader(boolean waitForAnswser)
			throws JctProtocolException, JctResourceException;

	/**
	 * Convenience form that waits for the reboot answer.
	 */
	public void rebootBootloader() throws JctProtocolException, JctResourceException {
		log.debug("Reboot Bootloader");
		rebootBootloader(true);
	}

	/**
	 * Sends REBOOT with protocolVersion in the slot where other commands pass 512. When waiting,
	 * the reply must be exactly "OKAY" without trimming. Otherwise the command goes through send
	 * and nothing is read back.
	 */
	protected void rebootBootloaderWithNormalCommand(final int protocolVersion, final boolean waitForAnswser)
			throws JctProtocolException, JctResourceException {
		assertCommandMode();

		//first select controller - real commands follow, thus controller 1 must be selected
		//In older bootloader versions, we may get an error if sending this command
		//so, we ignore such an issue (selecting controller 1 might be already active)
		log.debug("sending select controller 1 ... ");
		try {
			// selectController runs its own MAGIC check, so two MAGIC exchanges precede the
			// reboot. Only protocol errors are swallowed here; resource errors still propagate.
			selectController(1);
		} catch (JctProtocolException ex) {
			log.info("Could not select controller 1 (May to old bootloader version");
		}

		log.debug("sending REBOOT command...");
		Command bootloaderCommand = functions.createCommand(EncryptionType.NONE,
				CommandType.REBOOT_CMD.getId(),
				protocolVersion, new byte[0]);

		if (waitForAnswser) {
			byte[] byteAnswer = sendAndExpectAnswer(bootloaderCommand);

			String answer = AnswerMessageDecoder.getCommandDataAsString(byteAnswer);
			if (!"OKAY".equals(answer)) {
				String msg = String.format("Invalid answer from bootloader: %s (%s)", answer, ArrayUtil.toString(byteAnswer));
				throw new JctProtocolException(msg);
			}
		} else {
			send(bootloaderCommand);
		}
	}

}
