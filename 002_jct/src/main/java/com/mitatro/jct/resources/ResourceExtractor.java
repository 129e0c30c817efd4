package com.mitatro.jct.resources;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.OperatingSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Utility to extract resources to local files.<br>
 * <br>
 * Recommendation: <br>
 * -Use an instance of this class for a limited number of resources.<br>
 * -Optionally clean up resources using the method {@link ResourceExtractor#getLocalDirectoryForResource(String)}<br>
 * -Discard this object once no longer needed.<br>
 */
public class ResourceExtractor {

    private Class<? extends Object> clazz;
    private File baseDirectory;

    public ResourceExtractor(final Class<? extends Object> clazz) {
        this.clazz = clazz;
        this.baseDirectory = getDefaultBaseDirectory();
    }

    /**
     * Candidates in order: APPDATA (Windows only), then java.io.tmpdir. The first that exists and
     * is writable wins. If none qualifies this throws unchecked, so the constructor fails.
     */
    private File getDefaultBaseDirectory() {
        final List<File> candidates = new ArrayList<>();
        if (OperatingSystem.isWindows()) {
            final String prop = System.getenv("APPDATA");
            if (prop != null) {
                candidates.add(new File(prop));
            }
        }
        final String tmpDirProp = System.getProperty("java.io.tmpdir");
        if (tmpDirProp != null) {
            candidates.add(new File(tmpDirProp));
        }
        for (final File candidate : candidates) {
            if (candidate.exists() && candidate.canWrite()) {
                return candidate;
            }
        }
        throw new JctUncheckedException("Unabled to find any writable directory among: " + candidates.stream()
                .map(File::getAbsolutePath).collect(Collectors.joining(", ")));
    }

    /**
     * All extracted files will be put in sub-folder in this folder.
     */
    public void setBaseDirectory(final File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Invokes {@link ResourceExtractor#copyResourceToFile(String, File)} with an appropriate local File.
     */
    public File copyResourceToFile(String resourcePath) throws JctResourceException {
        final File targetFile = this.getLocalFileForResource(resourcePath);
        this.copyResourceToFile(resourcePath, targetFile);
        return targetFile;
    }

    /**
     * Invokes {@link ResourceExtractor#copyResourceToFile(String, File)} followed by {@link System#load(String)}.
     */
    public void loadLibraryFromResource(String resourcePath) throws JctResourceException {
        File targetFile = this.copyResourceToFile(resourcePath);
        System.load(targetFile.getAbsolutePath());
    }

    /**
     * Copy the resource content to the targetFile. If the target file already exists and is equal to the resource,
     * it is kept as it is.
     */
    public void copyResourceToFile(String resourcePath, File targetFile)
            throws JctResourceException {
        // An identical existing file is left untouched. A differing one is overwritten.
        if (this.reuseExistingFile(resourcePath, targetFile)) {
            return;
        }
        this.copyResourceToFileForReal(resourcePath, targetFile);
    }

    /**
     * Throws if the resource is missing, even when the target file exists.
     */
    private boolean reuseExistingFile(String resourcePath, File targetFile) throws JctResourceException {
        // If file exists, read it all, otherwise return false.
        if (targetFile.exists()) {
            // Read both files and return true if identical.
            FileInputStream streamOfExistingFile = null;
            InputStream streamOfResource = null;
            boolean areEquals = false;
            try {
                streamOfExistingFile = new FileInputStream(targetFile);
                streamOfResource = this.openResourceStream(resourcePath);
                areEquals = areStreamsEqual(streamOfExistingFile, streamOfResource);
            } catch (IOException e) {
                throw new JctResourceException(e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(streamOfExistingFile);
                IOUtils.closeQuietly(streamOfResource);
            }
            if (areEquals) {
                return true;
            }
        }
        return false;
    }

    private void copyResourceToFileForReal(final String resourcePath, final File targetFile) throws JctResourceException {
        // The resource is opened before the target file, so a missing resource fails without
        // creating or truncating the target.
        final InputStream inputStream = this.openResourceStream(resourcePath);
        OutputStream outputStream = null;
        try {
            // FileOutputStream truncates an existing target before copying.
            outputStream = new FileOutputStream(targetFile);
            IOUtils.copy(inputStream, outputStream);
        } catch (final IOException e) {
            throw new JctResourceException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Does check that the resource exists
     */
    private InputStream openResourceStream(String resourcePath) throws JctResourceException {
        // A path without a leading slash resolves relative to the package of clazz.
        final InputStream inputStream = clazz.getResourceAsStream(resourcePath);
        if (inputStream == null) {
            throw new JctResourceException("The resource " + resourcePath + " was not found for class: "
                    + clazz.getCanonicalName());
        }
        return inputStream;
    }

    /**
     * Does not check that resource exists.
     */
    public File getLocalFileForResource(String resourcePath) throws JctResourceException {
        return new File(this.getLocalDirectoryForResource(resourcePath), getResourceFileName(resourcePath));
    }


    /**
     * The directory exists upon return.<br>
     * <br>
     * Does not check that resource exists.
     */
    public File getLocalDirectoryForResource(String resourcePath) throws JctResourceException {
        final String[] subDirs = new String[] {"Mitatro", "JCT", clazz.getPackage().getName(), getResourceDirName(resourcePath)};
        final File finalDir = new File(this.baseDirectory, String.join("/", subDirs));
        if (!finalDir.exists()) {
            if (!finalDir.mkdirs()) {
                throw new JctResourceException("Unable to create target directory: " + finalDir.getAbsolutePath());
            }
        }
        // Also reached when the directory already existed, so an existing folder that is not
        // writable is rejected.
        if (finalDir.canWrite()) {
            return finalDir;
        }
        throw new JctResourceException("Unable to create target directory: " + finalDir.getAbsolutePath());
    }

    private static String getResourceFileName(String resourcePath) {
        final String[] parts = getResourceParts(resourcePath);
        return parts[parts.length - 1];
    }

    private static String getResourceDirName(String resourcePath) {
        final String[] parts = getResourceParts(resourcePath);
        return String.join("/", Arrays.copyOfRange(parts, 0, parts.length - 1));
    }

    /**
     * The last part is the actual resource file name.
     */
    private static String[] getResourceParts(String resourcePath) {
        // For example, "lib/x64/a.dll" splits into [lib, x64, a.dll]. A path without slashes gives
        // a single part and an empty directory name.
        return getCanonicalResourcePath(resourcePath).split("/");
    }

    /**
     * Backslashes and leading or trailing slashes are rejected, so the last part is always a file
     * name and the rest a relative directory. Throws unchecked rather than JctResourceException.
     */
    private static String getCanonicalResourcePath(final String resourcePath) {
        // Does the resourcePath has valid syntax ?
        if (resourcePath.contains("\\") || resourcePath.startsWith("/") || resourcePath.endsWith("/")) {
            throw new JctUncheckedException("Invalid resourcePath: " + resourcePath);
        }
        return resourcePath;
    }

    private static boolean areStreamsEqual(InputStream stream1, InputStream stream2)
            throws JctResourceException {
        try {
            while (true) {
                // Reads one byte at a time from each stream with no buffering of its own.
                int byte1 = stream1.read();
                int byte2 = stream2.read();
                // Differing bytes, or one stream ending (-1) while the other still has data, mean
                // not equal.
                if (byte1 != byte2) {
                    return false;
                }
                // Both streams ended at the same point, so every byte matched. Two empty streams
                // are equal.
                if (byte1 == -1 && byte2 == -1) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw new JctResourceException(e.getMessage(), e);
        }
    }

}
