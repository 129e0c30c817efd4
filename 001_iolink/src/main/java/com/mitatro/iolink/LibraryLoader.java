/*
 * Extracts the native io link DLL for the current Windows architecture from the classpath into a
 * folder under java.io.tmpdir and loads it with System.load, once, in the static initializer. The
 * resource path and the target folder both contain the string from getArch, and an existing target
 * file is reused when its bytes match the resource. An IOException on the way is stored for
 * getLoadingException instead of being thrown; each instance then builds its own IoLinkLib, which
 * calls into that DLL.
 */
package com.mitatro.iolink;

import com.mitatro.iolink.lib.IoLinkLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

/**
 * This class handles the loading of the io link DLLs
 * and provides the io link library object. 
 * <p/>
 * The DLLs are copied from the JAR into a temporary folder,
 * then loaded via {@link System#load(String)}.
 */
public class LibraryLoader {
  
  private static String libVersion = "v0_0_1";
  private static IOException loadingException = null;
  
  /**
   * Instance initializers run after the static block, so loading has been attempted before this
   * native object is created.
   */
  private IoLinkLib ioLinkLib = new IoLinkLib();
  
  static {
    // Only IOException is caught inside; a RuntimeException from getArch on an unsupported system
    // escapes this block.
    loadLibrariesFromJar();
  }
 
  public static Optional<IOException> getLoadingException() {
    return Optional.ofNullable(loadingException);
  }
  
  public Optional<IoLinkLib> getIoLinkLib() {
    return Optional.ofNullable(ioLinkLib);
  }
  
  /**
   * True only if targetFile exists and matches the resource byte for byte; a missing file returns
   * false at once, so the caller copies.
   */
  private static boolean reuseExistingFile(String resourcePath, File targetFile) throws IOException {
    if (targetFile.exists()) {
      FileInputStream streamOfExistingFile = null;
      InputStream streamOfResource = null;
      boolean areEquals = false;
      try {
        streamOfExistingFile = new FileInputStream(targetFile);
        streamOfResource = LibraryLoader.class.getResourceAsStream(resourcePath);
        areEquals = areStreamsEqual(streamOfExistingFile, streamOfResource);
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

  /**
   * Compares one byte per step and stops at the first difference, so unequal lengths fail too:
   * 'ab' against 'abc' matches twice, then -1 differs from 'c'.
   */
  private static boolean areStreamsEqual(InputStream stream1, InputStream stream2)
      throws IOException {
    int byte1;
    int byte2;
    do {
      byte1 = stream1.read();
      byte2 = stream2.read();
      if (byte1 != byte2) {
        return false;
      }
    } while (byte1 != -1 && byte2 != -1);
    return true;
  }
  
  
  static void loadLibrariesFromJar() {
    String resourceFolder = getResourceFolder();
    try {
      loadLibraryFromJar(resourceFolder + "/IOLinkDll.dll");
    } catch (IOException e) {
      loadingException = e;
    }
  }

  private static String getResourceFolder() {
    return String.format("%s/%s", "libs", getArch());
  }

  private static void loadLibraryFromJar(String resourcePath) throws IOException {
    File targetFile = getTargetLibraryFile(resourcePath);
    if (!reuseExistingFile(resourcePath, targetFile)) {
      copyResourceAsFile(resourcePath, targetFile);
    }
    System.load(targetFile.getAbsolutePath());
  }

  /**
   * Copy a binary resource to a temporary file.
   * 
   * @param srcResourcePath the resource path for the binary
   * @param targetFile the file where the content will be written
   * @throws IOException if an io error occurs
   */
  private static void copyResourceAsFile(String srcResourcePath, File targetFile)
      throws IOException {
    int readBytes;
    byte[] buffer = new byte[1024];
    // The name has no leading slash, so it resolves under this class's package, e.g.
    // com/mitatro/iolink/libs/win64/IOLinkDll.dll.
    InputStream is = LibraryLoader.class.getResourceAsStream(srcResourcePath);
    if (is == null) {
      throw new IOException("The resource " + srcResourcePath + " was not found inside the JAR");
    }
    OutputStream os = new FileOutputStream(targetFile);
    IOException exception = null;
    try {
      // A write failure is kept and the loop is left, so the streams close before it is rethrown;
      // a read failure propagates directly.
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
        //Ignore but don't throw.
      }
    }
    if (exception != null) {
      throw exception;
    }
  }

  private static File getTargetLibraryFile(String resourcePath) throws IOException {
    String[] parts = resourcePath.split("/");
    String filename = parts[parts.length - 1];
    return new File(getTargetDirectory(), filename);
  }

  private static File getTargetDirectory() throws IOException {
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    // Gives <tmpdir>/iolink/<arch>/<libVersion>, keeping copies for different architectures and
    // versions apart.
    String relativePath = String.format("%s/%s/%s", "iolink",
        getArch(), libVersion); 
    File targetDir = new File(tmpDir, relativePath);
    targetDir.mkdirs();
    if (targetDir.isDirectory() && targetDir.canWrite()) {
      return targetDir;
    }
    throw new IOException(
        "Unable to create temporary target directory for io link DLLs: " + targetDir.getAbsolutePath());
  }

  private static String getArch() {
    String osName = System.getProperty("os.name");
    String osArch = System.getProperty("os.arch");
    // Any os.name containing win counts as Windows; the 32-bit names match in any case, amd64 only
    // exactly, and anything else throws.
    if (osName.toLowerCase(Locale.ENGLISH).contains("win")) {
      if ("i386".equalsIgnoreCase(osArch) || "i686".equalsIgnoreCase(osArch)
          || "x86".equalsIgnoreCase(osArch)) {
        return "win32";
      }
      if ("amd64".equals(osArch)) {
        return "win64";
      }
      throw new RuntimeException("Unknown architecture: " + osArch);
    }
    throw new RuntimeException("Unknown OS name: " + osName);
  }
  
}
