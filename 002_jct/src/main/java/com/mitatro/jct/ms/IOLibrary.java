/*
 * JNA binding to C standard I/O functions, loaded once into INSTANCE from msvcrt on Windows and
 * from libc elsewhere; the F_ constants are cmd values for fcntl.
 */
package com.mitatro.jct.ms;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public interface IOLibrary extends Library {

	class FILE extends PointerType {
	}

	static String getLibName() {
		return Platform.isWindows() ? "msvcrt" : "c";
	}

	IOLibrary INSTANCE = Native.loadLibrary(getLibName(), IOLibrary.class);

	FILE fopen(String filename, String mode);

	int fclose(FILE stream);

	int fcntl(int fd, int cmd);

	int fcntl(int fd, int cmd, int arg);

	int fileno(FILE stream);

	int fputs(String str, FILE stream);

	int fread(Pointer ptr, long size, int nmemb, FILE stream);

	static final int F_FULLFSYNC = 51;
	static final int F_GLOBAL_NOCACHE = 55;

}
