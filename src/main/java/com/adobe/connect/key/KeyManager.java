/*
 * Keeps the encryption keys in PPS_KEYS and mirrors them in ConfigProperty.dbKeysMap and
 * ConfigProperty.activeKeyVersion. Startup copies the DES and AES keys from ConfigProperty into
 * the table if it is empty, then loads the table into memory. The "encryption-key-update" action
 * lets a hosted super admin enable an existing version or generate a new 256-bit AES key, after
 * which the table is reloaded. Every path except createAESKeyFile returns or refuses when key
 * rotation is disabled.
 */
package com.adobe.connect.key;

import com.adobe.connect.dal.KeysDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Key;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(KeyManager.class);
	
	/**
	 * Runs its checks in a fixed order: feature flag, then permission, then the requested
	 * operation, then the key reload.
	 */
	private static class EncryptionKeyUpdate extends ActionHandler {

		@Override
		public String getName() {
			return "encryption-key-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		}

		@Override
		public String getModuleId() {
			return "CONSOLE";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Checked before permissions, so callers get NotSupported rather than a permission
			// error while rotation is off.
			if (!ConfigProperty.enableKeysRotation) {
				throw new StatusException.NotSupported();
			}
			
			ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
			
			// A missing operation yields null, and switching on a null string throws
			// NullPointerException.
			String operation = req.getString("operation");
			switch (operation) {
				case "set-active-key": {
					Id versionId = req.getId(Key.VERSION_ID);
					// the legacy DES key can never become the active key
					if (versionId.getDatabaseId() == Key.VERSION_ID_LEGACY_DES.getDatabaseId()) {
						throw new StatusException.Invalid.IllegalOperation(Key.VERSION_ID, 4);
					}
					// The in-memory active version changes only when loadEncryptionKeys runs after
					// the switch.
					KeysDAL.setEnabledKey(ctx, versionId);
					Row keyRow = ctx.fetch(new Key(versionId));
					Key keyInfo = new Key(keyRow);
					// The key material is masked before the row goes into the response.
					keyInfo.set(Key.VALUE, "xxxx");
					resp.add("key", keyInfo);
					break;
				}
				case "create-new-active-key":
					// The algorithm is compared case-insensitively, and only AES is accepted.
					if (req.getString(Key.ALGORITHM).equalsIgnoreCase(Key.ALGORITHM_AES)) {
						SecretKey key = createAESKey(256);
						String encodedAesKey = TextUtil.base64encode(key.getEncoded());
						Id versionId = Key.getNextVersionId(ctx);
						Key aesKeyInfo = new Key();
				
						aesKeyInfo.set(Key.VERSION_ID, versionId);
						aesKeyInfo.set(Key.NAME, "AESKey256");
						aesKeyInfo.set(Key.VALUE, encodedAesKey);
						aesKeyInfo.set(Key.ALGORITHM, Key.ALGORITHM_AES);
						aesKeyInfo.set(Key.SIZE, 256L);
						aesKeyInfo.set(Key.MODE, Key.CYPHER_AES_DEFAULT);
						// The new row is written as enabled; it becomes activeKeyVersion once
						// loadEncryptionKeys reads it.
						aesKeyInfo.set(Key.ENABLED, true);
						ctx.update(aesKeyInfo);
						Row keyRow = ctx.fetch(new Key(versionId));
						Key keyInfo = new Key(keyRow);
						keyInfo.set(Key.VALUE, "xxxx");
						resp.add("key", keyInfo);
					} else {
						throw new StatusException.Invalid.NoSuchItem(Key.ALGORITHM, 0);
					}
					break;
				default:
					throw new StatusException.Invalid.NoSuchItem("operation", 0);
			}
			// Runs after either operation so that dbKeysMap and activeKeyVersion match the table.
			loadEncryptionKeys(ctx);
		}
		
	}

	
	static {
		// The handler is created only for its constructor's effect; the reference is not kept.
		new EncryptionKeyUpdate();
	}
	
	/**
	 * At start, before the dispatchers that encrypt: the key files' keys go into an empty PPS_KEYS
	 * and its keys into ConfigProperty.dbKeysMap.
	 */
	@Override
	protected void startup(Context ctx) throws Exception {
		// Migration runs first, so a fresh table already holds the file keys when they are loaded.
		migrateEncryptionKeys(ctx, ConfigProperty.DESKey, ConfigProperty.AESKey);
		loadEncryptionKeys(ctx);
	}

	/**
	 * With rotation enabled, puts every PPS_KEYS key into ConfigProperty.dbKeysMap by version, and
	 * makes the enabled one the active key version that encryption uses.
	 */
	private static void loadEncryptionKeys(Context ctx) throws Exception {
		if (!ConfigProperty.enableKeysRotation) {
			return;
		}
		// Entries are added or replaced by version but never removed from dbKeysMap.
		Iterator<Row> keys = KeysDAL.getAllKeys(ctx).iterator();
		while (keys.hasNext()) {
			Row key = keys.next();
			int version = (int) key.getLong(Key.VERSION_ID);
			// Each row's MODE must equal a CipherSpec transformation exactly, because fetchCipher
			// returns null otherwise and getAlgorithm is then called on that null.
			KeyDetails.CipherSpec cipher = KeyDetails.CipherSpec.fetchCipher(key.getString(Key.MODE));
			SecretKey secret = new SecretKeySpec(TextUtil.base64decode(key.getString(Key.VALUE)), cipher.getAlgorithm());
			ConfigProperty.dbKeysMap.put(version, new KeyDetails(secret, cipher, key.getString(Key.NAME)));
			// If several rows are enabled, the last one iterated wins; if none are,
			// activeKeyVersion keeps its earlier value.
			if (key.getBoolean(Key.ENABLED)) {
				ConfigProperty.activeKeyVersion = version;
			}
		}
	}

	/**
	 * size is the key length in bits, so 256 gives a 32-byte key.
	 */
	private static SecretKey createAESKey(int size) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(size);
		SecretKey key = kgen.generateKey();
		
		return key;
	}
	
	/**
	 * Writes the raw key bytes, not base64, to AESKey256 under ConfigProperty.keysPath, replacing
	 * any existing file. The stream is closed even when the write fails.
	 */
	public static void createAESKeyFile() throws Exception {
		File AESKeyFile = new File(ConfigProperty.keysPath + "/AESKey256");
		SecretKey key = createAESKey(256);
		byte[] encoded = key.getEncoded();

		FileOutputStream outStream = new FileOutputStream(AESKeyFile);
		try {
			IOUtils.write(encoded, outStream);
		}
		finally {
			outStream.close();
		}
	}
	
	public static void migrateEncryptionKeys(Context ctx, SecretKey desKey, SecretKey aesKey) throws Exception {
		if (ConfigProperty.enableKeysRotation == false) {
			return;
		}
		// First ensure that there are no keys present
		// Migrate DES key followed by AES key
		ctx.beginTrans();
		// The emptiness check and both inserts share one transaction, so any failure rolls back
		// both inserts and rethrows.
		try {
			if (KeysDAL.isKeysTableEmpty(ctx)) {
				// A null key is skipped; if both are null, the table stays empty and is checked
				// again at the next startup.
				if (desKey != null) {
					String encodedDesKey = TextUtil.base64encode(desKey.getEncoded());
		
					Key desKeyInfo = new Key();
					desKeyInfo.set(Key.VERSION_ID, Key.VERSION_ID_LEGACY_DES);
					desKeyInfo.set(Key.NAME, "DESKey");
					desKeyInfo.set(Key.VALUE, encodedDesKey);
					desKeyInfo.set(Key.ALGORITHM, Key.ALGORITHM_DES);
					desKeyInfo.setNull(Key.SIZE);
					desKeyInfo.set(Key.MODE, Key.CYPHER_DES_DEFAULT);
					desKeyInfo.set(Key.FORMAT, "RAW");
					// The DES key is stored disabled under the legacy DES version, which
					// set-active-key refuses, so it can never become the active key.
					desKeyInfo.set(Key.ENABLED, false);
					ctx.update(desKeyInfo);
					logger.info("Migrated DES key into the PPS_KEYS table.");
				}
		
				if (aesKey != null) {
					String encodedAesKey = TextUtil.base64encode(aesKey.getEncoded());
		
					Key aesKeyInfo = new Key();
					aesKeyInfo.set(Key.VERSION_ID, Key.VERSION_ID_LEGACY_AES);
					aesKeyInfo.set(Key.NAME, "AESKey256");
					aesKeyInfo.set(Key.VALUE, encodedAesKey);
					aesKeyInfo.set(Key.ALGORITHM, Key.ALGORITHM_AES);
					aesKeyInfo.set(Key.SIZE, 256L);
					aesKeyInfo.set(Key.MODE, Key.CYPHER_AES_DEFAULT);
					aesKeyInfo.set(Key.FORMAT, "RAW");
					// The migrated AES key is enabled, so it becomes the active version once
					// loaded.
					aesKeyInfo.set(Key.ENABLED, true);
					ctx.update(aesKeyInfo);
					logger.info("Migrated AES key into the PPS_KEYS table.");
				}
			}
			ctx.commitTrans();
		} catch(Exception e) {
			ctx.failTrans();
			throw e;
		}
	}
}
