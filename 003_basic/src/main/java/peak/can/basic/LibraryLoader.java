/*
 * Extracts the PCAN native libraries for the current Windows architecture from the JAR into a
 * fresh per-process temporary directory and loads them with System.load. loadLibrariesFromJar
 * builds the resource folder from libVersion and getArch, then copies and loads PCANBasic.dll
 * before PCANBasic_JNI.dll, storing any IOException instead of throwing it.
 * ensureInitializedOrThrow later probes the native API and, on a link failure, reports that stored
 * exception as the cause. Static fields share the directory, the call flag and the error across
 * the whole process.
 */
package peak.can.basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class LibraryLoader {
	private static String libVersion = "v4_5_4";
	private static IOException loadingException = null;
	private static boolean loadLibrariesFromJarCalled = false;
	private static File targetDirectory = null;

	/**
	 * A link failure becomes an IOException whose cause is the stored loading error if one exists,
	 * otherwise the link error itself, so an extraction problem is not hidden behind the later
	 * link error.
	 */
	public static void ensureInitializedOrThrow() throws IOException {
		try {
			PCANBasic tpac = new PCANBasic();
			tpac.initializeAPI();
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Load dll exception: " + e);
			
			String msg = "Peak libraries are not loaded";
			if (!loadLibrariesFromJarCalled) {
				msg += " (loadLibrariesFromJar() was never called, check the static initializer in PCANBasic)";
			}

			Throwable t = loadingException;
			if (t == null) {
				t = e;
			}
			
			throw new IOException(msg, t);
		}
	}

	public static void loadLibrariesFromJar() {
		loadLibrariesFromJarCalled = true;

		try {
			// On 64-bit Windows this gives libs/v4_5_4/win64; if the first library throws, the
			// second is never attempted.
			String resourceFolder = String.format("%s/%s/%s", "libs", libVersion, getArch());

			loadLibraryFromJar(resourceFolder + "/PCANBasic.dll");
			loadLibraryFromJar(resourceFolder + "/PCANBasic_JNI.dll");
		} catch (IOException e) {
			loadingException = e;
		}
	}

	private static void loadLibraryFromJar(String resourcePath) throws IOException {
		File targetFile = getTargetLibraryFile(resourcePath);
		
		// The directory is new to this process, so the file is always copied from the JAR and no
		// file placed there beforehand is loaded.
		if (!targetFile.exists()) {
			try {
				copyResourceAsFile(resourcePath, targetFile);
			} catch (IOException e) {
				// Removes a partially written file before rethrowing.
				targetFile.delete();
				throw e;
			}
		}

		System.load(targetFile.getAbsolutePath());
	}

	private static void copyResourceAsFile(String srcResourcePath, File targetFile) throws IOException {
	    byte[] buffer = new byte[1024];

	    InputStream is = PCANBasic.class.getResourceAsStream(srcResourcePath);

		if (is == null) {
			throw new IOException("The resource " + srcResourcePath + " was not found inside the JAR");
		}

	    OutputStream os;
	    try {
	    	os = new FileOutputStream(targetFile);
	    } catch (IOException e) {
	    	is.close();
	    	throw e;
	    }
	    // A write error is held until both streams are closed in finally, then rethrown; errors
	    // while closing are only printed.
	    IOException exception = null;

	    try {
			int readBytes;

	    	while ((readBytes = is.read(buffer)) != -1) {
				try {
					os.write(buffer, 0, readBytes);
				} catch (IOException e) {
					exception = e;
					break;
				}
	    	}
	    } finally {
			try {
				os.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
		if (exception != null) {
			throw exception;
		}
	}
	
	private static File getTargetLibraryFile(String resourcePath) throws IOException {
	    String[] parts = resourcePath.split("/");
	    // Keeps the last path segment, for example PCANBasic_JNI.dll from
	    // libs/v4_5_4/win64/PCANBasic_JNI.dll.
	    String filename = parts[parts.length - 1];

	    return new File(getTargetDirectory(), filename);
	}
	
	private static File getTargetDirectory() throws IOException {
	    File tmpDir = new File(System.getProperty("java.io.tmpdir"));

	    // Made once per process with a fresh name, for example tmpdir/peaklibs-win64-v4_5_4-1234.
	    if (targetDirectory == null) {
	    	String prefix = String.format("%s-%s-%s-", "peaklibs", getArch(), libVersion);
	    	targetDirectory = Files.createTempDirectory(tmpDir.toPath(), prefix).toFile();
	    }
	    File targetDir = targetDirectory;

		// Checked on every call, so a directory removed or made read-only after creation is
		// reported.
		if (!targetDir.isDirectory() || !targetDir.canWrite()) {
			throw new IOException("Unable to create temporary target directory for Peak DLLs: " + targetDir.getAbsolutePath());
		}
		
		return targetDir;
	}
	
	public static String getArch() throws IOException {
	    String osName  = System.getProperty("os.name");
	    String osArch  = System.getProperty("os.arch");

		// Any os.name containing "win" counts as Windows; other systems fail at once, while a
		// Windows arch other than the four listed falls through to the architecture error.
		if (osName.toLowerCase().contains("win")) {
			if ("i386".equals(osArch) || "i686".equals(osArch) || "x86".equals(osArch)) {
				return "win32";
			} else if ("amd64".equals(osArch)) {
				return "win64";
			}
    	} else {
        	throw new IOException("Unknown OS name: " + osName);
		}

		throw new IOException("Unknown architecture: " + osArch);
	}	
}
