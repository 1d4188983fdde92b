package com.lanvadex.airspeed.util;

import com.adobe.connect.key.KeyDetails;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Key;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptoUtil {
	private static final String INIT_VECTOR_VALIDATION_SECRET = "breeze";
	// AES specific variables
	static byte[] iv = new byte[]{0x40, 0x64, 0x30, 0x62, 0x33, 0x63, 0x30, 0x6e, 0x6e, 0x33, 0x63, 0x74, 0x09, 0x03, 0x00, 0x00};
	static IvParameterSpec ivspec = new IvParameterSpec(iv);

	public static String defaultInitializationVector = TextUtil.base64encode(iv);

	public static final Logger logger = LogManager.getLogger(CryptoUtil.class);

	public static final class EncryptedPair {
		private String encryptedValue;
		private String initVector;

		public EncryptedPair(String encryptedValue, String initVector) {
			this.encryptedValue = encryptedValue;
			this.initVector = initVector;
		}

		public String getEncryptedValue() {
			return encryptedValue;
		}

		public String getInitVector() {
			return initVector;
		}
	}

	/**
	 * Encrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param visibleString
	 * @param encoded64IV
	 * @return
	 * @throws Exception
	 */
	public static String encryptAESString(String visibleString, String encoded64IV)
			throws Exception {
		return encryptAESString(visibleString, encoded64IV, false, null);
	}

	/**
	 * Encrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param visibleString
	 * @param encoded64IV
	 * @param useDefaultKey
	 * @param customPrefix
	 * @return
	 * @throws Exception
	 */
	public static String encryptAESString(String visibleString, String encoded64IV, boolean useDefaultKey, String customPrefix)
			throws Exception {
		if (visibleString == null)
			return null;
		if (StringUtils.isBlank(encoded64IV))
			throw new Exception("CryptographyUtil.encryptAESString, initialization vector is blank");
		return encrypt(visibleString, encoded64IV, useDefaultKey, customPrefix);
	}

	public static String encryptAESStringByInitVectorOrDefault(String visibleString, String encoded64IV, boolean useDefaultKey, String customPrefix)
			throws Exception {
		if (visibleString == null)
			return null;
		if (StringUtils.isBlank(encoded64IV)) {
			encoded64IV = defaultInitializationVector;
		}
		return encrypt(visibleString, encoded64IV, useDefaultKey, customPrefix);
	}

	private static String encrypt(String visibleString, String encoded64IV, boolean useDefaultKey, String customPrefix)
			throws Exception {
		SecretKey key = ConfigProperty.AESKey;
		String cipherTransformation = KeyDetails.CipherSpec.AES_CBC_PKCS5.getCipher();
		int keyVersionUsed;
		// with key rotation enabled the active database key is used instead of the default key
		if (ConfigProperty.enableKeysRotation && !useDefaultKey) {
			if (ConfigProperty.dbKeysMap.isEmpty()) {
				throw new Exception("CryptoUtil.encrypt: Map of encryption keys is blank!");
			}
			// use current active key to do encryption
			keyVersionUsed = ConfigProperty.activeKeyVersion;
			KeyDetails keyDetails = ConfigProperty.dbKeysMap.get(keyVersionUsed);
			key = keyDetails.getKey();
			cipherTransformation = keyDetails.getCipher();
		} else {
			keyVersionUsed = 1;
		}
		byte[] iv = TextUtil.base64decode(encoded64IV);
		IvParameterSpec tempIVspec = new IvParameterSpec(iv);
		// Encode the string into bytes using utf-8
		byte[] plainText = visibleString.getBytes("UTF8");

		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, key, tempIVspec);
		byte[] cipherText = cipher.doFinal(plainText);
		// use the passed in prefix if any, else the prefix of the key version used
		String encryptionPrefix = customPrefix != null ? customPrefix : ConfigProperty.getEncryptionPrefix(keyVersionUsed);
		String encryptedString = encryptionPrefix + TextUtil.base64encode(cipherText);
		return encryptedString;
	}

	/**
	 * Decrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param encoded64IV
	 * @return null or the decrypted string
	 * @throws Exception
	 */
	public static String decryptAESStringByInitVectorOrDefault(String encryptedString, String encoded64IV)
			throws Exception {
		return decryptAESStringByInitVectorOrDefault(encryptedString, encoded64IV, null, null);
	}

	/**
	 * Decrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param encoded64IV
	 * @return null or the decrypted string
	 * @throws Exception
	 */
	public static String decryptAESStringByInitVectorOrDefault(
			String encryptedString, String encoded64IV, Consumer<EncryptedPair> onMigration, String migrationEncoded64IV
	) throws Exception {
		if (encryptedString == null)
			return null;
		if (StringUtils.isBlank(encoded64IV)) {
			encoded64IV = defaultInitializationVector;
			logger.info("Default IV used");
		}
		return decrypt(encryptedString, encoded64IV, false, onMigration, migrationEncoded64IV);
	}

	/**
	 * Decrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param encoded64IV
	 * @return null or the decrypted string
	 * @throws Exception
	 */
	public static String decryptAESString(String encryptedString, String encoded64IV)
			throws Exception {
		return decryptAESString(encryptedString, encoded64IV, false, null, null);
	}

	/**
	 * Decrypt a string using a base64 encoded Initialization Vector parameter
	 *
	 * @param encoded64IV
	 * @param useDefaultKey
	 * @return null or the decrypted string
	 * @throws Exception
	 */
	public static String decryptAESString(String encryptedString, String encoded64IV, boolean useDefaultKey)
			throws Exception {
		return decryptAESString(encryptedString, encoded64IV, useDefaultKey, null, null);
	}

	public static String decryptAESString(String encryptedString, String encoded64IV, boolean useDefaultKey, Consumer<EncryptedPair> onMigration, String migrationEncoded64IV)
			throws Exception {
		if (encryptedString == null)
			return null;
		if (StringUtils.isBlank(encoded64IV))
			throw new Exception("CryptoUtil.decryptAESString, initialization vector is blank");
		return decrypt(encryptedString, encoded64IV, useDefaultKey, onMigration, migrationEncoded64IV);
	}

	private static String decrypt(String encryptedString, String encoded64IV, boolean useDefaultKey, Consumer<EncryptedPair> onMigration, String migrationEncoded64IV)
			throws Exception {
		byte[] tempIV = TextUtil.base64decode(encoded64IV);
		IvParameterSpec tempIVspec = new IvParameterSpec(tempIV);
		String decryptedString = null;
		boolean doMigration = false;
		migrationEncoded64IV = migrationEncoded64IV == null ? encoded64IV : migrationEncoded64IV;
		SecretKey key = ConfigProperty.AESKey;
		String cipherTransformation = KeyDetails.CipherSpec.AES_CBC_PKCS5.getCipher();

		// test if there is an encryption key prefix
		Optional<Integer> keyVersion = ConfigProperty.encryptionKeyVersion(encryptedString);
		// if the prefix is present - remove the prefix
		if (keyVersion.isPresent()) {
			encryptedString = encryptedString.replaceFirst(ConfigProperty.getEncryptionPrefix(keyVersion.get()), "");
		}
		int keyVersionUsed;
		if (ConfigProperty.enableKeysRotation && !useDefaultKey) {
			if (ConfigProperty.dbKeysMap.isEmpty()) {
				throw new Exception("CryptoUtil.decrypt: Map of encryption keys is blank!");
			}
			// if there is Key prefix - use the corresponding key version else use the initial version 1 key
			keyVersionUsed = keyVersion.orElse(1);
			KeyDetails keyDetails = ConfigProperty.dbKeysMap.get(keyVersionUsed);
			key = keyDetails.getKey();
			cipherTransformation = keyDetails.getCipher();
		} else {
			keyVersionUsed = 1;
		}
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		byte[] cipherText = TextUtil.base64decode(encryptedString);
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, tempIVspec);
			byte[] newPlainText = cipher.doFinal(cipherText);
			decryptedString = new String(newPlainText, "UTF8");
			if (ConfigProperty.allowEncryptedValuesUpgrade && onMigration != null) {
				if (useDefaultKey) {
					if (decryptedString.isEmpty()) {
						// empty value encrypted with the default key
						doMigration = true;
					}
				} else if (keyVersion.isEmpty() || decryptedString.isEmpty() ||
						// if we decrypted with the default initialization vector and the migration vector is not the
						// default vector then we need to re-encrypt with the migration vector
						(defaultInitializationVector.equals(encoded64IV) && !defaultInitializationVector.equals(migrationEncoded64IV)
						) || keyVersionUsed != ConfigProperty.activeKeyVersion) {
					doMigration = true;
				}
			}
		} catch (IllegalBlockSizeException | BadPaddingException ise) {
			if (!ConfigProperty.AESFallBackDES) {
				logger.info("ConfigProperty.decryptString failed, fall back to DES disabled", ise);
				throw ise;
			} else {
				logger.info("ConfigProperty.decryptString falling back to DES", ise);
				decryptedString = decryptDESString(encryptedString);
				if (ConfigProperty.allowEncryptedValuesUpgrade && onMigration != null) {
					doMigration = true;
				}
			}
		}
		if (doMigration) {
			if (decryptedString.isEmpty()) {
				onMigration.accept(new EncryptedPair(decryptedString, encoded64IV));
			} else {
				// if no new init vector was passed - encrypt with the initialization vector used for decryption
				String newInitVector = migrationEncoded64IV;
				String reEncryptedString = encrypt(decryptedString, newInitVector, useDefaultKey, null);
				onMigration.accept(new EncryptedPair(reEncryptedString, newInitVector));
			}
		}
		return decryptedString;
	}

	/**
	 * Return a random initialization vector of 16 bytes, base64 encoded
	 *
	 * @return random initialization vector of 16 bytes as a base64 encoded string
	 */
	public static String getRandomInitVector() {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String result = TextUtil.base64encode(bytes);
		return result;
	}

	/**
	 * Verifies that iniialization vector can be used with the Cipher
	 *
	 * @param initVector which is a base64 encoded byte string equal to 16 byte bit length
	 * @return true - if the iv  can be used with CBC/PKCS5Padding cipher
	 */
	public static boolean isValidInitVector(String initVector) throws Exception {
		byte[] decodedIV = TextUtil.base64decode(initVector);
		// AES_CBC_PKCS5 blocksize of 16 bytes/128 bits is required
		if (decodedIV.length != 16) return false;
		try {
			byte[] plainText = INIT_VECTOR_VALIDATION_SECRET.getBytes("UTF8");
			IvParameterSpec tempIvspec = new IvParameterSpec(decodedIV);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, ConfigProperty.AESKey, tempIvspec);
			cipher.doFinal(plainText);
			return true;
		} catch (Exception e) {
			logger.error(
					"CryptoUtil.validateIV, initialization vector is not valid " + initVector + " " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Decrypt a string using the DES ECB algorithm. Uses the DESKey, or the legacy DES database key when key
	 * rotation is enabled.
	 *
	 * @param encryptedString
	 * @return
	 * @throws Exception
	 */
	public static String decryptDESString(String encryptedString)
			throws Exception {
		if (encryptedString == null)
			return null;
		SecretKey key = ConfigProperty.DESKey;
		String cipherTransformation = KeyDetails.CipherSpec.DES_ECB_PKCS5.getCipher();

		// test if there is an encryption key prefix
		Optional<Integer> keyVersion = ConfigProperty.encryptionKeyVersion(encryptedString);
		// if the prefix is present - remove the prefix
		if (keyVersion.isPresent()) {
			encryptedString = encryptedString.replaceFirst(ConfigProperty.getEncryptionPrefix(keyVersion.get()), "");
		}
		if (ConfigProperty.enableKeysRotation) {
			if (ConfigProperty.dbKeysMap.isEmpty()) {
				throw new Exception("CryptoUtil.decryptDESString: Map of encryption keys is blank!");
			}
			// always use the legacy DES key
			int keyVersionUsed;
			keyVersionUsed = (int) Key.VERSION_ID_LEGACY_DES.getDatabaseId();
			KeyDetails keyDetails = ConfigProperty.dbKeysMap.get(keyVersionUsed);
			key = keyDetails.getKey();
			cipherTransformation = keyDetails.getCipher();
		}
		byte[] cipherText = TextUtil.base64decode(encryptedString);
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] newPlainText = cipher.doFinal(cipherText);
		return new String(newPlainText, "UTF8");
	}
}
