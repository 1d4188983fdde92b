/*
 * Holds one secret key, the cipher transformation it is used with, and the name it was loaded
 * under. The enum derives the algorithm from the transformation's prefix, so
 * "AES/CBC/PKCS5Padding" gives "AES".
 */
package com.adobe.connect.key;

import javax.crypto.SecretKey;

public class KeyDetails {
	private final SecretKey key;
	private final CipherSpec cipherSpec;
	private final String fileName;

	public enum CipherSpec {
		DES_ECB_PKCS5("DES/ECB/PKCS5Padding"),
		AES_CBC_PKCS5("AES/CBC/PKCS5Padding");
		
		private final String cipher;
		private final String algorithm;
		
		CipherSpec(String cipher) {
			this.cipher = cipher;
			// The text before the first '/' is the algorithm, so every constant's string must
			// contain a slash.
			this.algorithm = cipher.substring(0, cipher.indexOf('/'));
		}
		
		public String getCipher() {
			return cipher;
		}
		
		public String getAlgorithm() {
			return algorithm;
		}
		
		/**
		 * Matches the full transformation exactly and case-sensitively; any other input, including
		 * null, returns null.
		 */
		public static CipherSpec fetchCipher(String cipher) {
			for (CipherSpec cipherSpec : CipherSpec.values()) {
				if (cipherSpec.getCipher().equals(cipher))
					return cipherSpec;
			}
			
			return null;
		}
	}
	
	public KeyDetails(SecretKey key, CipherSpec cipherSpec, String fileName) {
		this.key = key;
		this.cipherSpec = cipherSpec;
		this.fileName = fileName;
	}
	
	public SecretKey getKey() {
		return key;
	}
	
	public String getAlgorithm() {
		return cipherSpec.getAlgorithm();
	}
	
	public String getCipher() {
		return cipherSpec.getCipher();
	}
	
	public String getFileName() {
		return fileName;
	}
}
