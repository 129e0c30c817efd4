/*
 * Mutable holder for one comparison run's settings: the two firmware files to compare, optional
 * report CSV paths, and flags for header handling, skipping progress commands and fake files with
 * fake encryption. ComparatorCli fills it and FirmwareComparatorMain passes it on.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import java.io.File;
import java.util.Optional;

public class ComparatorOptions {

	/**
	 * Null until set, since ComparatorCli only sets a firmware file when its option was given.
	 */
	private File baseFirmwareFile;
	private File otherFirmwareFile;

	/**
	 * Empty unless set; a setter given null throws NullPointerException from Optional.of.
	 */
	private Optional<File> reportCsvBaseFile = Optional.empty();
	private Optional<File> reportCsvOtherFile = Optional.empty();

	/**
	 * Booleans start false, but ComparatorCli always sets isHeaderIncluded explicitly, and sets it
	 * true unless mass storage was requested.
	 */
	private boolean isHeaderIncluded;

	private boolean ignoreProgressCommands;

	/**
	 * ComparatorCli never sets this flag, so from the command line it stays false.
	 */
	private boolean usingFakeFilesAndFakeEncryption = false;

	public boolean isUsingFakeFilesAndFakeEncryption() {
		return usingFakeFilesAndFakeEncryption;
	}

	public void setUsingFakeFilesAndFakeEncryption(final boolean usingFakeFilesAndFakeEncryption) {
		this.usingFakeFilesAndFakeEncryption = usingFakeFilesAndFakeEncryption;
	}

	public File getBaseFirmwareFile() {
		return baseFirmwareFile;
	}

	public File getOtherFirmwareFile() {
		return otherFirmwareFile;
	}

	public Optional<File> getReportCsvBaseFile() {
		return reportCsvBaseFile;
	}

	public Optional<File> getReportCsvOtherFile() {
		return reportCsvOtherFile;
	}

	public boolean isHeaderIncluded() {
		return isHeaderIncluded;
	}

	public boolean isIgnoreProgressCommands() {
		return ignoreProgressCommands;
	}

	public void setBaseFirmwareFile(File baseFirmwareFile) {
		this.baseFirmwareFile = baseFirmwareFile;
	}

	public void setOtherFirmwareFile(File otherFirmwareFile) {
		this.otherFirmwareFile = otherFirmwareFile;
	}

	public void setReportCsvBaseFile(File reportCsvBaseFile) {
		this.reportCsvBaseFile = Optional.of(reportCsvBaseFile);
	}

	public void setReportCsvOtherFile(File reportCsvOtherFile) {
		this.reportCsvOtherFile = Optional.of(reportCsvOtherFile);
	}

	public void setHeaderIncluded(boolean isHeaderIncluded) {
		this.isHeaderIncluded = isHeaderIncluded;
	}

	public void setIgnoreProgressCommands(boolean ignoreProgressCommands) {
		this.ignoreProgressCommands = ignoreProgressCommands;
	}
}
