package com.mitatro.jct;

import com.mitatro.stubs.controller.StandInController;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: pseudo-terminal pairs made by socat, the stand-in controller in this JVM, and the
 * console run as its own program.
 */
public final class StandIn {

	private StandIn() {
	}

	/** Makes a pty pair; returns {client side, device side}. */
	public static String[] ptyPair(String name) throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("jct-pty");
		String client = dir.resolve(name).toString();
		String device = dir.resolve(name + "-device").toString();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + client, "pty,raw,echo=0,link=" + device)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(new File(client).exists() && new File(device).exists()); i++) {
			Thread.sleep(20);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		return new String[] { client, device };
	}

	/** Links the first free name /dev/ttyUSB30, 31, ... to the pty; an existing name is never touched. */
	public static Path ttyUsbLink(String pty) throws IOException {
		for (int n = 30;; n++) {
			try {
				return Files.createSymbolicLink(Path.of("/dev/ttyUSB" + n), Path.of(pty).toRealPath());
			} catch (FileAlreadyExistsException e) {
				// a device or a link of another run
			}
		}
	}

	public static StandInController controller(String... args) throws IOException {
		return StandInController.start(args);
	}

	/** Runs jct-cli with the input and returns what it printed (both streams). */
	public static String console(String input, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "com.mitatro.jct.console.ConsoleMain"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.US_ASCII));
		process.getOutputStream().close();
		byte[] output = process.getInputStream().readAllBytes();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new String(output, StandardCharsets.US_ASCII);
	}
}
