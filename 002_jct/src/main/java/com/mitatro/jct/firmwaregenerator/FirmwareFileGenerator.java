/*
 * Turns argument options into ordered bootloader command lists and passes them to
 * FirmwareFileWriter. generateFirmwareFile fills in defaults, asks the factory for configurations
 * and builds one FirmwareFileCommands per configuration. Each build fills separate lists in a
 * fixed order: controller selection, meta data, start address, sector erase, firmware writes,
 * optional data flash, then EEPROM and ESI binaries. Mass-storage configurations use little-endian
 * values and CommandMassStorage builders, while fieldbus ones use big-endian values and
 * version-dependent builders. The shared keychanger is stateful: selectKey must run before any
 * encrypted command is built.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.EndianUtil;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.firmwaregenerator.jsonparser.FlashLayoutParser;
import com.mitatro.jct.utils.Crc32;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Generates firmware files from the given argument options.
 */
public class FirmwareFileGenerator {

	/**
	 * Chunk size in bytes for fieldbus firmware writes and data flash blocks; it is also the size
	 * of the checksum payload.
	 */
	private static final int BLOCK_LENGTH = 1024;
	/**
	 * Chunk size in bytes for each mass-storage firmware write command; the last chunk of a file
	 * may be shorter.
	 */
	private static final int BLOCK_LENGTH_USB = 484;

	/**
	 * Data flash files begin with a 2048-byte header that is neither erased nor written.
	 */
	private static final int DATA_FLASH_FILE_HEADER_LENGTH = 2 * BLOCK_LENGTH;
	private static final int PRODUCT_NO_SIZE = 4;
	private static final int BLOCK_LENGTH_FOR_EEPROM_FIELDBUS_CMD = 1024;
	private static final int BLOCK_LENGTH_FOR_EEPROM_MASS_STORAGE_CMD = 492;
	/**
	 * Works out to 488 and is used as the address step between mass-storage EEPROM commands.
	 */
	private static final int MAX_DATA_FOR_EEPROM_MASS_STORAGE_CMD = BLOCK_LENGTH_FOR_EEPROM_MASS_STORAGE_CMD - 4;

	/**
	 * Shared by every configuration built by this instance; the key selected in
	 * generateFirmwareFileCommands governs all encrypted commands built after it.
	 */
	private BootloaderKeychange keychanger;

	public FirmwareFileGenerator(BootloaderKeychange keychanger) {
		this.keychanger = keychanger;
	}

	/**
	 * Generates a firmware file for compatible PRODUCTS
	 * @param argumentOptions arguments to generates file
	 * @throws JctResourceException exception has details
	 * @throws IOException exception has details
	 * @throws JctProtocolException exception has details
	 */
	public void generateFirmwareFile(ArgumentOptions argumentOptions) throws JctResourceException, IOException, JctProtocolException {

		// Defaults are written into the caller's options before the factory reads them, so every
		// configuration sees the filled-in values.
		setAdditionalArgumentOptions(argumentOptions);
		List<FirmwareFileConfiguration> firmwareFileConfigurations = FirmwareFileConfigurationFactory
				.generateFromArgumentOptions(argumentOptions);
		List<FirmwareFileCommands> firmwareFileCommands = new ArrayList<>();
		for (FirmwareFileConfiguration firmwareFileConfiguration : firmwareFileConfigurations) {
			firmwareFileCommands.add(generateFirmwareFileCommands(firmwareFileConfiguration));
		}
		// The first configuration's settings steer the writer for all command lists; an empty
		// configuration list makes get(0) throw IndexOutOfBoundsException.
		FirmwareFileWriter.flushCommandsToOutput(firmwareFileCommands, firmwareFileConfigurations.get(0));
	}

	/**
	 * A bootloader version of 0 counts as unset and becomes 3. An EEPROM block size that is 0 or
	 * not a multiple of 64 is replaced by 1024, so 500 becomes 1024 while 512 is kept.
	 */
	private void setAdditionalArgumentOptions(ArgumentOptions argumentOptions) {
		if (argumentOptions.getBootloaderVersion() == 0) {
			argumentOptions.setBootloaderVersion(3);
		}
		if (argumentOptions.getEepromBlockSize() == 0 || argumentOptions.getEepromBlockSize() % 64 != 0) {
			argumentOptions.setEepromBlockSize(1024);
		}
	}

	/**
	 * The order matters. Meta commands need no key, but erase, write and checksum commands are
	 * encrypted through keychanger, so the key must be selected between them. The data-flash-only
	 * file is written as soon as its commands exist, before the EEPROM and ESI commands are added.
	 */
	private FirmwareFileCommands generateFirmwareFileCommands(FirmwareFileConfiguration firmwareFileConfiguration)
			throws JctResourceException, IOException,JctProtocolException {

		FirmwareFileCommands firmwareFileCommands = new FirmwareFileCommands();

		addSelectionOfControllerCommand(firmwareFileCommands, firmwareFileConfiguration);
		addHardwareGroupsCommand(firmwareFileCommands, firmwareFileConfiguration);
		addSupportedProductsCommand(firmwareFileCommands, firmwareFileConfiguration);
		addSupportedFieldBusesCommand(firmwareFileCommands, firmwareFileConfiguration);
		addDisplayTextForApplicationCommand(firmwareFileCommands, firmwareFileConfiguration);
		addApplicationStartAddressCommand(firmwareFileCommands, firmwareFileConfiguration);
		try {
			// Failures during key selection are wrapped as JctResourceException, so the caller
			// sees a single failure type for this step.
			keychanger.selectKey(firmwareFileConfiguration.getSelectedMasterKey());
		} catch (JctResourceException | JctProtocolException e) {
			throw new JctResourceException("Error selecting key", e);
		}
		addEraseSectorCommandFieldbusAndUsb(firmwareFileCommands, firmwareFileConfiguration);
		addWriteFirmwareCommands(firmwareFileCommands, firmwareFileConfiguration);
		if (firmwareFileConfiguration.getDataFlashFile() != null) {
			byte[] dataFlashContent = FirmwareGeneratorUtil.loadBinaryFile(firmwareFileConfiguration.getDataFlashFile());
			addEraseDataFlashCommands(dataFlashContent.length, firmwareFileCommands, firmwareFileConfiguration);
			addWriteDataFlashCommands(dataFlashContent, firmwareFileCommands, firmwareFileConfiguration);
			// Writes a separate output file containing only the data flash commands gathered so
			// far for this configuration.
			FirmwareFileWriter.writeDataFlashContentOnly(firmwareFileCommands,
					firmwareFileConfiguration.getOutputFileDataFlashOnly(), firmwareFileConfiguration.isMassStorage());
		}
		addGenericBinaryFileCommands(firmwareFileConfiguration.getEepromBinFileMap(), CommandType.WRITE_EEPROM,
				firmwareFileCommands, firmwareFileConfiguration);
		addGenericBinaryFileCommands(firmwareFileConfiguration.getEsiBinFileMap(), CommandType.WRITE_EEPROM_ESI,
				firmwareFileCommands, firmwareFileConfiguration);

		return firmwareFileCommands;
	}

	private void addSelectionOfControllerCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {

		// A single-controller file carries no SELECT_CONTROLLER command.
		if (firmwareFileConfiguration.isSingleControllerFile()) {
			return;
		}

		byte[] data;
		if (firmwareFileConfiguration.isMassStorage()) {
			// The value is encoded little-endian for mass storage and big-endian for fieldbus; the
			// meta commands below follow the same pattern.
			data = EndianUtil.toLittleEndianLong(firmwareFileConfiguration.getNumberOfController());
		} else {
			data = EndianUtil.toBigEndianLong(firmwareFileConfiguration.getNumberOfController());

		}
		Command command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.SELECT_CONTROLLER.getId(),
				firmwareFileConfiguration.isMassStorage());

		// Selection commands go to their own list, separate from meta and main commands.
		firmwareFileCommands.appendToListOfSelectCommands(command);
	}

	private void addHardwareGroupsCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {

		if (firmwareFileConfiguration.getHardwareGroupList() != null) {
			// Expects comma-separated decimal numbers with no spaces. Long.parseLong throws
			// NumberFormatException on input like "1, 2". An input of "10,20" yields two HW_GROUP
			// commands.
			String[] hwGroupList = firmwareFileConfiguration.getHardwareGroupList().split(",");
			for (String string : hwGroupList) {

				byte[] data;
				if (firmwareFileConfiguration.isMassStorage()) {
					data = EndianUtil.toLittleEndianLong(Long.parseLong(string));
				} else {
					data = EndianUtil.toBigEndianLong(Long.parseLong(string));
				}
				Command command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.HW_GROUP.getId(),
						firmwareFileConfiguration.isMassStorage());
				firmwareFileCommands.appendToListOfMetaCommands(command);
			}
		}
	}

	private void addSupportedProductsCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {

		if (firmwareFileConfiguration.getProductList() != null) {
			// Same parsing as the hardware groups: one PRODUCT_CODE command per comma-separated
			// decimal value.
			String[] productList = firmwareFileConfiguration.getProductList().split(",");
			for (String string : productList) {
				byte[] data;
				if (firmwareFileConfiguration.isMassStorage()) {
					data = EndianUtil.toLittleEndianLong(Long.parseLong(string));
				} else {
					data = EndianUtil.toBigEndianLong(Long.parseLong(string));
				}
				Command command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.PRODUCT_CODE.getId(),
						firmwareFileConfiguration.isMassStorage());
				firmwareFileCommands.appendToListOfMetaCommands(command);
			}
		}
	}

	private void addSupportedFieldBusesCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {

		// An encoding of 0 means no FIELD_BUSES command is emitted.
		if (firmwareFileConfiguration.getFieldBusEncoding() != 0) {
			byte[] data;
			if (firmwareFileConfiguration.isMassStorage()) {
				data = EndianUtil.toLittleEndianLong(firmwareFileConfiguration.getFieldBusEncoding());
			} else {
				data = EndianUtil.toBigEndianLong(firmwareFileConfiguration.getFieldBusEncoding());
			}
			Command command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.FIELD_BUSES.getId(),
					firmwareFileConfiguration.isMassStorage());
			firmwareFileCommands.appendToListOfMetaCommands(command);
		}
	}

	private void addDisplayTextForApplicationCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {

		Command command;
		String textToDisplay = firmwareFileConfiguration.getDisplayedText();
		// The displayed text must be non-null. Characters outside US-ASCII are replaced by '?'
		// during encoding.
		byte[] data = textToDisplay.getBytes(StandardCharsets.US_ASCII);
		if (firmwareFileConfiguration.isMassStorage()) {
			// Mass storage carries header version 513 and the flash start address. Fieldbus uses
			// the version-3 builder with address 0 when the bootloader version is above 2,
			// otherwise the general builder.
			CommandMassStorage.CommandMassStorageBuilder commandBuilder = CommandMassStorage.buildFirmwareUploadCommand();
			command = commandBuilder.withCommand(CommandType.FIRMWARE_ID.getId())
					.withHeaderVersion(513)
					.withAddress(firmwareFileConfiguration.getFlashStartAddress()).withData(data).build();
		} else {
			if (firmwareFileConfiguration.getBootloaderVersion() > 2) {
				command = FirmwareGeneratorUtil.buildVersion3Command(CommandType.FIRMWARE_ID.getId(), data, 0L);
			} else {
				command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.FIRMWARE_ID.getId(),
						firmwareFileConfiguration.isMassStorage());
			}
		}
		firmwareFileCommands.appendToListOfMetaCommands(command);
	}

	private void addApplicationStartAddressCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) {
		Command command;
		// The address is encoded big-endian in both modes, unlike the meta values above.
		byte[] data = EndianUtil.toBigEndianLong(firmwareFileConfiguration.getFlashStartAddress());
		if (firmwareFileConfiguration.isMassStorage()) {
			command = CommandMassStorage.buildFirmwareUploadCommand().withCommand(CommandType.START_ADDRESS.getId())
					.withAddress(firmwareFileConfiguration.getFlashStartAddress()).withData(data).build();
		} else {
			if (firmwareFileConfiguration.getBootloaderVersion() > 2) {
				command = FirmwareGeneratorUtil.buildVersion3Command(CommandType.START_ADDRESS.getId(), data, 0L);
			} else {
				command = FirmwareGeneratorUtil.buildGeneralCommand(data, CommandType.START_ADDRESS.getId(),
						firmwareFileConfiguration.isMassStorage());
			}
		}
		// Unlike the meta commands, the start address goes to the main command list.
		firmwareFileCommands.appendToListOfCommands(command);
	}

	private void addEraseSectorCommandFieldbusAndUsb(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		// Sector start addresses come from the layout parser only when both a layout and a layout
		// file are set and the parser returns a value. Otherwise a fixed table of twelve ascending
		// addresses is used.
		long[] sectorStartAddresses = null;
		Optional<List<Long>> flashLayout = Optional.empty();
		if (Objects.nonNull(firmwareFileConfiguration.getLayout())
				&& Objects.nonNull(firmwareFileConfiguration.getFlashAddressLayoutFile())) {
			FlashLayoutParser parser = new FlashLayoutParser();
			flashLayout = parser.getFlashAddressesByLayoutName(firmwareFileConfiguration);
		}
		if (flashLayout.isPresent()) {
			sectorStartAddresses = toArray(flashLayout.get());
		} else {
			sectorStartAddresses = new long[] { 0x08000000L, 0x08004000L, 0x08008000L, 0x0800C000L, 0x08010000L,
					0x08020000L, 0x08040000L, 0x08060000L, 0x08080000L, 0x080A0000L, 0x080C0000L, 0x080E0000L };
		}
		byte[] firmwareContent = FirmwareGeneratorUtil.loadBinaryFile(firmwareFileConfiguration.getFirmwareFile());
		long flashStartAdress = firmwareFileConfiguration.getFlashStartAddress();
		List<Long> sectorsToErase = generateListOfSectorsToErase(flashStartAdress, sectorStartAddresses,
				firmwareContent);
		// Fieldbus erase commands are encrypted and carry a 1024-byte all-zero payload;
		// mass-storage erase commands carry no data.
		byte[] dummyData = null;
		if (!firmwareFileConfiguration.isMassStorage()) {
			dummyData = new byte[1024];
			Arrays.fill(dummyData, (byte) 0);
		}
		for (Long eraseAddress : sectorsToErase) {
			if (firmwareFileConfiguration.isMassStorage()) {
				// Generates erase Sector to the given address
				CommandMassStorage command = CommandMassStorage.buildFirmwareUploadCommand()
						.withCommand(CommandType.EREASE_SECTOR.getId())
						.withHeaderVersion(513).withAddress(eraseAddress).build();
				firmwareFileCommands.appendToListOfCommands(command);
			} else {
				// builds a encrypted Command with dummy data for fieldbus
				Command command = FirmwareGeneratorUtil.buildEncryptedCommand(dummyData,
						CommandType.EREASE_SECTOR.getId(), eraseAddress, firmwareFileConfiguration.isMassStorage(),
						firmwareFileConfiguration.getKeyFile(), keychanger);
				firmwareFileCommands.appendToListOfCommands(command);
			}
		}
	}

	/**
	 * Walks the sectors in order and adds each one that starts at or above the flash start, as
	 * long as the bytes covered so far are below the firmware length. A sector's size is the next
	 * start minus its own, so the last sector adds nothing. Example with the fixed table, start
	 * 0x08008000 and 20000 bytes: 0x08008000 is added (16384 covered), then 0x0800C000 (32768
	 * covered), then the list stops. Empty firmware gives an empty list.
	 */
	List<Long> generateListOfSectorsToErase(long flashStartAdress, long[] sectorStartAddresses,
			byte[] firmwareContent) {
		List<Long> sectorsToErase = new ArrayList<>();
		long erasedDataInKb = 0;
		for (int i = 0; i < sectorStartAddresses.length; i++) {
			if (sectorStartAddresses[i] >= flashStartAdress && erasedDataInKb < firmwareContent.length) {
				sectorsToErase.add(sectorStartAddresses[i]);
				if (i <= (sectorStartAddresses.length - 2)) {
					erasedDataInKb += sectorStartAddresses[i + 1] - sectorStartAddresses[i];
				}
			}
		}
		return sectorsToErase;
	}

	/**
	 * Mass storage writes the firmware in 484-byte chunks with no checksum. Fieldbus writes
	 * 1024-byte blocks followed by a CHECKSUM command.
	 */
	private void addWriteFirmwareCommands(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		if (firmwareFileConfiguration.isMassStorage()) {
			addFlashWriteCommandUsb(firmwareFileCommands, firmwareFileConfiguration);
		} else {
			addFlashWriteCommandFieldbus(firmwareFileCommands, firmwareFileConfiguration);
			addCheckSumCommand(firmwareFileCommands, firmwareFileConfiguration);
		}
	}

	/**
	 * Takes the length after the header, rounds it up to whole 1024-byte blocks and emits one
	 * ERASE_DATABLOCK per 64 blocks, with block indices 0, 64, 128 and so on. A 2048+200000-byte
	 * file gives 196 blocks and four commands. A file no longer than the header gives none.
	 */
	private void addEraseDataFlashCommands(int dataFlashContentLength, FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws JctProtocolException {

		// File starts with a header, so remove header
		dataFlashContentLength -= DATA_FLASH_FILE_HEADER_LENGTH;

		int numberOfKbBlocks = (int) Math.ceil((double) dataFlashContentLength / BLOCK_LENGTH);

		// numberOfKbBlocks are all blocks, one erase command covers 64 KB blocks
		for (int counterInKb = 0; counterInKb < numberOfKbBlocks; counterInKb += 64) {
			Command cmd = FirmwareGeneratorUtil.buildCommandByBlVersion(CommandType.ERASE_DATABLOCK, counterInKb,
					new byte[0], firmwareFileConfiguration.getBootloaderVersion());
			firmwareFileCommands.appendToListOfDataFlashCommands(cmd);
		}
	}

	/**
	 * Block index 0 is the first 1024 bytes after the header. Blocks that isContentNotEmpty
	 * rejects are skipped, but the index still advances, so later blocks keep their positions. The
	 * block count comes from the full length, header included. A non-empty file shorter than 2048
	 * bytes makes copyOfRange throw IllegalArgumentException.
	 */
	private void addWriteDataFlashCommands(byte[] dataFlashContent, FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws JctProtocolException {

		int numberOfKbBlocks = (int) Math.ceil((double) dataFlashContent.length / BLOCK_LENGTH);

		// File starts with a header, so skip header
		int readStartAddress = DATA_FLASH_FILE_HEADER_LENGTH;

		for (int counterInKb = 0; counterInKb < numberOfKbBlocks; counterInKb++) {
			int readEndAddress = Math.min(readStartAddress + BLOCK_LENGTH, dataFlashContent.length);
			byte[] data = Arrays.copyOfRange(dataFlashContent, readStartAddress, readEndAddress);
			boolean needsUpload = FirmwareGeneratorUtil.isContentNotEmpty(data, 0, data.length);
			if (needsUpload) {
				Command cmd = FirmwareGeneratorUtil.buildCommandByBlVersion(CommandType.WRITE_DATABLOCK_IN_DATAFLASH,
						counterInKb, data, firmwareFileConfiguration.getBootloaderVersion());
				firmwareFileCommands.appendToListOfDataFlashCommands(cmd);
			}
			// Clamping keeps readStartAddress within the array for the iterations left after the
			// data runs out.
			readStartAddress = Math.min(dataFlashContent.length, readEndAddress);
		}
	}

	/**
	 * Each chunk's target address is the flash start plus its file offset. For a 1000-byte file,
	 * chunks start at offsets 0, 484 and 968, and the last one holds 32 bytes. Chunks that
	 * isContentNotEmpty rejects are not sent.
	 */
	private void addFlashWriteCommandUsb(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		byte[] firmwareContent = FirmwareGeneratorUtil.loadBinaryFile(firmwareFileConfiguration.getFirmwareFile());

		for (int readStartAddress = 0; readStartAddress < firmwareContent.length; readStartAddress += BLOCK_LENGTH_USB) {
			int readEndAddress = Math.min(readStartAddress + BLOCK_LENGTH_USB, firmwareContent.length);
			byte[] data = Arrays.copyOfRange(firmwareContent, readStartAddress, readEndAddress);
			long address = firmwareFileConfiguration.getFlashStartAddress() + readStartAddress;
			boolean needsUpload = FirmwareGeneratorUtil.isContentNotEmpty(data, 0, data.length);
			if (needsUpload) {
				Command command = FirmwareGeneratorUtil.buildEncryptedCommand(data,
						CommandType.WRITE_DATABLOCK_IN_INTERNAL_FLASH.getId(), address,
						firmwareFileConfiguration.isMassStorage(), firmwareFileConfiguration.getKeyFile(), keychanger);

				firmwareFileCommands.appendToListOfCommands(command);
			}
		}

	}

	private void addFlashWriteCommandFieldbus(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		// Padding to a multiple of 1024 makes every block exactly 1024 bytes. A 3000-byte file
		// becomes 3072: the loop sends offsets 1024 and 2048, then block 0 is appended last.
		byte[] firmwareContent = readFirmwareFilePadded(firmwareFileConfiguration);

		// firmware must be written from 1024 onwards and from 0 at the end.
		// This is because the first 1024 Bytes of Firmware contain values
		// which must be written as last bytes.
		int readStartPointer = ((firmwareContent.length <= BLOCK_LENGTH) ? 0 : BLOCK_LENGTH);
		int readEndPointer = Math.min(firmwareContent.length, readStartPointer + BLOCK_LENGTH);

		// A do-while runs at least once, so a file of 1024 bytes or less is handled as one block
		// starting at 0. A zero-length file only checks an empty range and then stops.
		do {
			boolean needsUpload = FirmwareGeneratorUtil.isContentNotEmpty(firmwareContent, readStartPointer,
					readEndPointer);
			if (needsUpload) {
				Command command = FirmwareGeneratorUtil.buildEncryptedCommand(
						Arrays.copyOfRange(firmwareContent, readStartPointer, readEndPointer),
						CommandType.WRITE_DATABLOCK_IN_INTERNAL_FLASH.getId(),
						firmwareFileConfiguration.getFlashStartAddress() + readStartPointer,
						firmwareFileConfiguration.isMassStorage(), firmwareFileConfiguration.getKeyFile(), keychanger);
				firmwareFileCommands.appendToListOfCommands(command);
			}
			// The loop ends when the start pointer reaches the padded length, which the 1024-byte
			// steps hit exactly.
			readStartPointer = Math.min(firmwareContent.length, readEndPointer);
			readEndPointer = Math.min(firmwareContent.length, readStartPointer + BLOCK_LENGTH);
		} while (readStartPointer != firmwareContent.length);
		// only write first block if file is bigger then 1024
		if (firmwareContent.length > BLOCK_LENGTH) {
			Command command = FirmwareGeneratorUtil.buildEncryptedCommand(Arrays.copyOfRange(firmwareContent, 0, 1024),
					CommandType.WRITE_DATABLOCK_IN_INTERNAL_FLASH.getId(),
					firmwareFileConfiguration.getFlashStartAddress(), firmwareFileConfiguration.isMassStorage(),
					firmwareFileConfiguration.getKeyFile(), keychanger);
			firmwareFileCommands.appendToListOfCommands(command);
		}
	}

	/**
	 * Sends the flash start, the trimmed firmware length and its CRC32 in an encrypted CHECKSUM
	 * command at address 0. The unpadded file is read again, so the CRC covers only real content.
	 */
	private void addCheckSumCommand(FirmwareFileCommands firmwareFileCommands,
			FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		byte[] firmwareContent = FirmwareGeneratorUtil.loadBinaryFile(firmwareFileConfiguration.getFirmwareFile());

		// we must NOT count the padding -1 (0xFF) of the Firmware

		int binaryFileLengthWithoutPadding = 0;

		// Scans backward from length-21, leaving the last 20 bytes out of the scan, and stops at
		// the last byte that is not 0xFF. Index 0 is never tested, and a file shorter than 22
		// bytes leaves the length at 0.
		for (int i = firmwareContent.length - 21; i > 0; i--) {
			if (firmwareContent[i] != (byte) 0xFF) {
				binaryFileLengthWithoutPadding = i + 1;
				break;
			}
		}
		// Rounds the length up to a multiple of 4. A last non-0xFF byte at index 1001 gives 1002,
		// which becomes 1004.
		if (binaryFileLengthWithoutPadding % 4 != 0) {
			binaryFileLengthWithoutPadding += (4 - (binaryFileLengthWithoutPadding % 4));
		}

		int crc32OfFullFirmwareWithoutPadding = Crc32.calculateBootloaderCrc32(firmwareContent, 0,
				binaryFileLengthWithoutPadding);

		// The random fill covers every byte that the following copies at offsets 4, 8 and 12 do
		// not overwrite.
		byte[] commandLoad = new byte[BLOCK_LENGTH];
		// we build a block of 1024 bytes:
		// 0-4: first four elements random, then 4-8 Destination Address of
		// flash + RANDOM 4-12,
		// then 8-12 firmware Length (without Padding of -1 bytes), +RANDOM
		// 12-16 CRC32 of ALL Bytes which are written to flash ,then random till
		// 1024

		// fill with random data
		FirmwareGeneratorUtil.fillWithRandomData(commandLoad);

		byte[] data;
		data = EndianUtil.toBigEndianLong(firmwareFileConfiguration.getFlashStartAddress());
		System.arraycopy(data, 0, commandLoad, 4, data.length);
		data = EndianUtil.toBigEndianLong(binaryFileLengthWithoutPadding);
		System.arraycopy(data, 0, commandLoad, 8, data.length);
		data = EndianUtil.toBigEndianLong(crc32OfFullFirmwareWithoutPadding);
		System.arraycopy(data, 0, commandLoad, 12, data.length);

		Command command = FirmwareGeneratorUtil.buildEncryptedCommand(commandLoad, CommandType.CHECKSUM.getId(), 0L,
				firmwareFileConfiguration.isMassStorage(), firmwareFileConfiguration.getKeyFile(), keychanger);
		firmwareFileCommands.appendToListOfCommands(command);

	}

	/**
	 * For each map entry, the content is loaded, cut to the allowed maximum and padded. The
	 * builder then emits one command per block, passing the entry key and an offset of block times
	 * stride. The stride is 488 for mass storage and the EEPROM block size for fieldbus, so three
	 * fieldbus blocks of 1024 sit at 0, 1024 and 2048. A null map adds nothing. Entries are
	 * handled in the map's iteration order.
	 */
	private void addGenericBinaryFileCommands(Map<Integer, File> binFileMap, CommandType command,
			FirmwareFileCommands firmwareFileCommands, FirmwareFileConfiguration firmwareFileConfiguration)
			throws JctResourceException, IOException {

		if (binFileMap == null) {
			return;
		}

		for (Map.Entry<Integer, File> entry : binFileMap.entrySet()) {

			byte[] binContent = FirmwareGeneratorUtil.loadBinaryFile(entry.getValue());
			binContent = FirmwareGeneratorUtil.cutContentToAllowedMaximum(binContent);
			binContent = FirmwareGeneratorUtil.padGenericBinaryData(binContent);
			int numberOfKbBlocks = FirmwareGeneratorUtil.calculateNumberOfBlocks(binContent,
					firmwareFileConfiguration.isMassStorage(), firmwareFileConfiguration.getEepromBlockSize());
			int addressMultiplicator = firmwareFileConfiguration.isMassStorage() ? MAX_DATA_FOR_EEPROM_MASS_STORAGE_CMD
					: firmwareFileConfiguration.getEepromBlockSize();
			// Every block gets the whole content array; the offset tells the builder which part to
			// take.
			for (int blockCounter = 0; blockCounter < numberOfKbBlocks; blockCounter++) {
				Command cmd = FirmwareGeneratorUtil.buildEepromCommand(binContent,
						blockCounter * addressMultiplicator, command, entry.getKey(),
						firmwareFileConfiguration.isMassStorage(), firmwareFileConfiguration.getEepromBlockSize());
				firmwareFileCommands.appendToListOfGenericBinFileCommands(cmd);
			}
		}
	}

	private byte[] readFirmwareFilePadded(FirmwareFileConfiguration firmwareFileConfiguration) throws IOException {

		byte[] firmwareContent = FirmwareGeneratorUtil.loadBinaryFile(firmwareFileConfiguration.getFirmwareFile());

		// Rounds the size up to the next multiple of 1024, so 3000 bytes give 3072 and an empty
		// file gives 0.
		byte[] paddedData = new byte[(int) (Math.ceil(firmwareContent.length / 1024F) * 1024)];

		// 0xFF (-1) fills the tail beyond the real content, so a 3000-byte file gets 72 trailing
		// 0xFF bytes.
		Arrays.fill(paddedData, (byte) -1);

		System.arraycopy(firmwareContent, 0, paddedData, 0, firmwareContent.length);

		return paddedData;

	}

	/**
	 * Returns an array containing each value of {@code collection}, converted to
	 * a {@code long} value in the manner of {@link Number#longValue}.
	 *
	 * <p>
	 * The returned array is modifiable.
	 */
	public static long[] toArray(Collection<? extends Number> collection) {
		Object[] boxedArray = collection.toArray();
		int len = boxedArray.length;
		long[] array = new long[len];
		for (int i = 0; i < len; i++) {
			// A null element throws NullPointerException. Each value goes through longValue, so an
			// Integer widens and a Double is truncated.
			array[i] = ((Number) checkNotNull(boxedArray[i])).longValue();
		}
		return array;
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 *
	 * @param reference an object reference
	 * @return the non-null reference that was validated
	 * @throws NullPointerException if {@code reference} is null
	 */
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
