package com.mitatro.jct.bootloader.keychange;

/**
 * Ciphertext from the key changer together with the salt it was encrypted with.
 */
public class EncrypdetBlock {

	private final byte[] salt;

	private final byte[] data;

	public EncrypdetBlock(byte[] salt, byte[] data) {
		this.salt = salt;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getSalt() {
		return salt;
	}
}
