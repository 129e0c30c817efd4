/*
 * Holds the settings parsed from the command line for comparing two firmware files: the two input
 * files, the two log files written when they differ, one bootloader version per file, and two
 * flags. Fields start as null, 0 and false, so an option left off the command line reaches the
 * comparator with these defaults.
 */
package com.mitatro.jct.firmwaregenerator;

import java.io.File;

public class ArgumentOptionsComparator {
    private File sourceFile;

    private File otherFile;

    private File sourceLogFile;

    private File otherLogFile;

    /**
     * Filled from Integer.parseInt by the command-line parser and stays 0 when the option is
     * absent.
     */
    private int sourceBlVersion;

    private int otherBlVersion;
    
    private boolean ignoreProgress;
    
    /**
     * The caller inverts this before use and passes it as the comparator's header flag, so true
     * means the files are read without a header.
     */
    private boolean massStorage;

    public ArgumentOptionsComparator() {
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public File getOtherFile() {
        return otherFile;
    }

    public void setOtherFile(File otherFile) {
        this.otherFile = otherFile;
    }

    public File getSourceLogFile() {
        return sourceLogFile;
    }

    public void setSourceLogFile(File sourceLogFile) {
        this.sourceLogFile = sourceLogFile;
    }

    public File getOtherLogFile() {
        return otherLogFile;
    }

    public void setOtherLogFile(File otherLogFile) {
        this.otherLogFile = otherLogFile;
    }

    public boolean isIgnoreProgress() {
        return ignoreProgress;
    }

    public void setIgnoreProgress(boolean ignoreProgress) {
        this.ignoreProgress = ignoreProgress;
    }

    public boolean isMassStorage() {
        return massStorage;
    }

    public void setMassStorage(boolean massStorage) {
        this.massStorage = massStorage;
    }

    public int getSourceBlVersion() {
        return sourceBlVersion;
    }

    public void setSourceBlVersion(int sourceBlVersion) {
        this.sourceBlVersion = sourceBlVersion;
    }

    public int getOtherBlVersion() {
        return otherBlVersion;
    }

    public void setOtherBlVersion(int otherBlVersion) {
        this.otherBlVersion = otherBlVersion;
    }
}
