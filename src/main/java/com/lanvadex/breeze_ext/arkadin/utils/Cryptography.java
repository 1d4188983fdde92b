package com.lanvadex.breeze_ext.arkadin.utils;

/**
 * Cryptographic Service.
 * 
 * 
 */
public class Cryptography {

	/***
	 * Encrypt/decrypt data based on XOR of a key and the raw data...
	 * @param data Array of Data to process.
	 * @param key Cryptographicale key.
	 * @return The ciphered data.
	 */
	public static byte[] crypt(byte[] data, byte[] key) {
		byte[] dataArray = new byte[data.length];
		for (int i = 0; i < dataArray.length; i++) {
			dataArray[i] = (byte)(data[i] ^ key[i % key.length]);
		}
		return dataArray;
	}
}
