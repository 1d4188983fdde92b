/*
 * Maintains PPS_ASSET_STORAGE_STATUS rows, which record where an asset's file sits on a storage
 * volume, with its size, digest and access dates. The three lookups skip rows whose DISABLED
 * column is set, and return null if any exception occurs. The add/update and delete helpers log
 * failures and carry on, while the two UPDATE methods let exceptions reach the caller.
 * updateAssetOnStorage stores the relative path and file name in the same two columns the by-path
 * and by-name lookups match on.
 */
package com.adobe.connect.dal;

import com.adobe.connect.content.StorageUtil;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetStorageStatus;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetStorageDAL {
	private static final Logger logger =  LogManager.getLogger(AssetStorageDAL.class);

	public static Row getAssetOnStorage(Context ctx, Id assetId) {
		Row row = null;
		try {
			String query = "SELECT * FROM PPS_ASSET_STORAGE_STATUS WHERE ASSET_ID=? AND DISABLED IS NULL";
			Statement ps = ctx.prepareStatement(query, false);
			ps.setId(1, assetId);
			return ps.getRow();
		} catch (Exception ex) {
			return row;
		}
	}

	public static Rows getAssetOnStorageByPath(Context ctx, String path) {
		Rows rows = null;
		try {
			String query = "SELECT * FROM PPS_ASSET_STORAGE_STATUS WHERE PHYSICAL_PATH=? AND DISABLED IS NULL";
			Statement ps = ctx.prepareStatement(query, false);
			ps.setString(1, path);
			return ps.getRows();
		} catch (Exception ex) {
			return rows;
		}
	}

	public static Row getAssetOnStorageByName(Context ctx, String path, String file) {
		Row row = null;
		try {
			// TOP 1 keeps one row when several active rows share a path and name; with no ORDER
			// BY, which row is returned is not fixed.
			String query = "SELECT TOP 1 * FROM PPS_ASSET_STORAGE_STATUS WHERE PHYSICAL_PATH=? AND FILE_NAME=? AND DISABLED IS NULL";
			Statement ps = ctx.prepareStatement(query);
			ps.setString(1, path);
			ps.setString(2, file);
			return ps.getRow();
		} catch (Exception ex) {
			return row;
		}
	}

	// adding or updating
	public static void updateAssetOnStorage(Context ctx, long volumeId, Row asset, String digest) {
		try {
			// The asset's full physical path is split into a relative directory and a file name,
			// which are stored in separate columns.
			ConcurrentHashMap<String, String> pathElements = StorageUtil
					.getPathElements(asset.getString(Asset.PHYSICAL_PATH));
			String rel_path = pathElements.get("relative_path");
			String filename = pathElements.get("filename");

			AssetStorageStatus assetStorage = new AssetStorageStatus();
			assetStorage.set(AssetStorageStatus.ASSET_ID, asset.getId(Asset.ID));
			assetStorage.set(AssetStorageStatus.ID, volumeId);
			assetStorage.set(AssetStorageStatus.PHYSICAL_PATH, rel_path);
			assetStorage.set(AssetStorageStatus.FILE_NAME, filename);
			long size;
			// The compressed byte count is used only when present, non-null and positive; for
			// example, compressed 0 with BYTE_COUNT 2048 stores 2048.
			if (asset.contains(Asset.BYTE_COUNT_COMPRESSED) && !asset.isNull(Asset.BYTE_COUNT_COMPRESSED) && asset.getLong(Asset.BYTE_COUNT_COMPRESSED) > 0l) {
				size = asset.getLong(Asset.BYTE_COUNT_COMPRESSED);
			} else {
				size = asset.getLong(Asset.BYTE_COUNT);
			}
			assetStorage.set(AssetStorageStatus.BYTES, size);
			// Both dates take the context time, so re-storing an asset also resets its stored
			// date.
			assetStorage.set(AssetStorageStatus.DATE_LAST_ACCESS, ctx.getDate());
			assetStorage.set(AssetStorageStatus.DATE_STORED, ctx.getDate());
			// A null or empty digest leaves ASSET_DIGEST unset on the model.
			if (StringUtils.isNotEmpty(digest)) {
				assetStorage.set(AssetStorageStatus.ASSET_DIGEST, digest);
			}
			ctx.update(assetStorage);
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public static void deleteAssetFromStorage(Context ctx, Id vol, Id assetId) {
		try {
			// The row is identified by the volume and asset ids, the same pair the UPDATE
			// statements below filter on.
			AssetStorageStatus assetStorage = new AssetStorageStatus(vol, assetId);
			ctx.delete(assetStorage);
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public static void updateAssetStorageVolumeIdAndDigest(Context ctx, Id assetId, Id oldVolumeId, Id newVolumeId,
			String digest) throws Exception {
		// Filtering on the old volume id moves only the copy on that volume; the digest and access
		// time change in the same statement.
		Statement ps = ctx.prepareStatement(
				"UPDATE PPS_ASSET_STORAGE_STATUS SET STORAGE_VOLUME_ID = ? , ASSET_DIGEST = ?, date_last_accessed = CURRENT_TIMESTAMP WHERE ASSET_ID = ? AND STORAGE_VOLUME_ID = ?");
		ps.setId(1, newVolumeId);
		ps.setString(2, digest);
		ps.setId(3, assetId);
		ps.setId(4, oldVolumeId);
		ps.executeUpdate();
	}

	public static void updateAssetStorageLastAccessed(Context ctx, Id assetId, Id volumeId) throws Exception {
		Statement ps = ctx.prepareStatement(
				"UPDATE PPS_ASSET_STORAGE_STATUS SET date_last_accessed = CURRENT_TIMESTAMP WHERE ASSET_ID = ? AND STORAGE_VOLUME_ID = ?");
		ps.setId(1, assetId);
		ps.setId(2, volumeId);
		ps.executeUpdate();
	}
}
