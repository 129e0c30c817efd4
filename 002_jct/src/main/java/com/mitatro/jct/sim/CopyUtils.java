package com.mitatro.jct.sim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes uniquely named copies of files in the system temp directory and deletes them again in the
 * background.
 */
public class CopyUtils {

	private static final Log log = LogFactory.getLog(CopyUtils.class);

	private static volatile File tempDir = null;

	private static final String PREFIX_FOR_LIBRARY_COPIES = "JCT_TEMPCOPY_";

	private static final Set<String> copiesOfThisProcess = ConcurrentHashMap.newKeySet();

	public static File createTemporaryCopy(File libraryFile) throws IOException {
		// The nanoTime part makes each copy name unique, and the fixed prefix is what cleanup uses
		// to find the copies.
		String nameOfNewFile = PREFIX_FOR_LIBRARY_COPIES + Long.toString(System.nanoTime()) + libraryFile.getName();

		// Resolved once. The probe file's name also starts with the prefix, so a later cleanup
		// deletes it too.
		if (tempDir == null) {
			// construct temp dir by creating a dummy entry in it
			tempDir = File.createTempFile(nameOfNewFile, null).getParentFile();
		}

		log.debug("tempDir=" + tempDir);

		File newCopy = new File(tempDir, nameOfNewFile);
		copiesOfThisProcess.add(nameOfNewFile);
		Files.copy(libraryFile.toPath(), newCopy.toPath());

		return newCopy;
	}

	public static void tryToCleanupOldTemporaryCopies() {
		File tempDirAlias = tempDir;
		if (tempDirAlias == null) {
			// there was no copy created yet
			return;
		}

		// Runs off the calling thread and deletes every prefixed file in the directory that was not
		// copied by this process. A file that cannot be deleted is logged and skipped.
		Runnable r = () -> {
			for (File f : tempDirAlias.listFiles()) {
				if (f.isFile() && f.getName().startsWith(PREFIX_FOR_LIBRARY_COPIES)
						&& !copiesOfThisProcess.contains(f.getName())) {
					try {
						Files.delete(f.toPath());
					} catch (IOException e) {
						log.debug("Failed to delete: " + f.getAbsolutePath() + ", Exception: " + e.getMessage());
					}
				}
			}
		};

		new Thread(r, "Library copies cleanup").start();
	}

	private CopyUtils() {
		throw new AssertionError("Utility class");
	}

}
