package com.lanvadex.breeze_ext.arkadin.utils;

import java.io.UnsupportedEncodingException;

import java.util.Base64;

/**
 * Helper-class to encrypt parameters send per URL from the WebServer to Arkadin.
 * 
 * 
 */
public class UrlParameters {
	
	/**
	 * Encrypt a string array with key-value-pairs. The result is encoded by UTF-16LE, encrypted and then encoded with Base64.
	 * @param parameters Parameters to encrypt. Parameters are defined in paires of key and value.
	 * @return The encrypted String for URL-transmission.
	 * @throws UnsupportedEncodingException Thrown if UTF-16LE-encoder cannot be created.
	 */
	public static String toCryptedString(String[] parameters) throws UnsupportedEncodingException {		
		String result = "";
		for (int i = 0; i < parameters.length; i += 2) {
			result += parameters[i] + '\u0000' + parameters[i + 1] + '\u0000';
		}
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(Cryptography.crypt(result.getBytes("UTF-16LE"), UrlParameters._cryptKey));
	}
	
	/**
	 * Standard-Constructor.
	 */
	private UrlParameters() {
	}
	
	/**
	 * Defines the encryption-key as array of bytes.
	 */
	private static final byte[] _cryptKey = new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
}
