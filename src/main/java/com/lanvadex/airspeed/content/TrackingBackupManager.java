/*
 * Tracks where each asset's backup lives across configured storage volumes, which may be S3
 * buckets or file-system folders, using per-asset mapping rows read and written through
 * AssetStorageDAL. validateOrInit has to run first: it checks every volume, picks the primary that
 * new backups go to, and sets the content base path. Until a primary is set, the save, delete and
 * retrieve methods return false, null or nothing. Lookups go through findBackup, which follows the
 * stored mapping, checks an optional digest, may move assets off draining volumes onto the
 * primary, and can fall back to scanning every volume. Files found on S3 volumes are passed to
 * cleanupS3TempFile once the restore or existence check is done with them.
 */
package com.lanvadex.airspeed.content;

import com.adobe.connect.content.FileStorageManager;
import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.content.StorageManager;
import com.adobe.connect.content.StorageUtil;
import com.adobe.connect.dal.AssetStorageDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetStorageStatus;
import com.lanvadex.breeze.model.StorageVolumes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrackingBackupManager extends BackupManager {
    private static final Logger logger = LogManager.getLogger(TrackingBackupManager.class);

    /**
     * Object name passed with the bucket name and key prefix to the S3 volume test when a primary
     * candidate is checked.
     */
    private static final String s3TestFileName = "testFile";

    /** This manager's primary (a folder, or a key prefix in an S3 bucket), base path and volume urls. */
    private String m_primary = null;
    /**
     * Absolute form of the configured content path. Local asset paths are resolved against it, and
     * deleteBackup and retrieveFile strip it to get the key used on the volumes.
     */
    private String m_basepath = null;
    /**
     * Raw URL column of each configured volume, in the order validateOrInit read them. It stays
     * empty until then and is replaced whole on each successful init.
     */
    private String[] m_backups = new String[0];

    /**
     * Checks every configured volume and returns copies of the rows with FULL_URL filled in. An
     * empty input logs and returns null, leaving all fields unchanged. Any invalid volume aborts
     * the whole call with an exception, which is logged and rethrown. The primary is the first
     * non-drain volume in row order; if that one fails its test, the call throws instead of trying
     * the next. File volumes also feed the legacy primary and the legacy backup list.
     */
    @Override
    public Rows validateOrInit(Rows storageVols) throws Exception {
        try {
            List<String> list = new ArrayList<String>();
            List<Pair<Long, String>> legacyBackupList = new ArrayList<Pair<Long, String>>();
            List<Row> storageProps = new ArrayList<Row>();

            if (storageVols.rowCount() == 0) {
                logger.info("no backup storage configured");
                return null;
            }
            Iterator<Row> iter = storageVols.iterator();
            while (iter.hasNext()) {
                // a copy: the rows are the cached enum table's, which cannot be updated (FULL_URL below)
                Row storageVol = Row.copyRow(iter.next());

                Long id = storageVol.getLong(StorageVolumes.ID);
                String name = storageVol.getString(StorageVolumes.NAME);
                String url = storageVol.getString(StorageVolumes.URL);
                String prefix = storageVol.getString(StorageVolumes.PREFIX);
                String type = storageVol.getString(StorageVolumes.VOL_TYPE);
                String region = storageVol.getString(StorageVolumes.REGION);
                String status = storageVol.getString(StorageVolumes.VOL_STATUS);
                // VOL_ORDER is stored as a string, so a non-numeric value throws
                // NumberFormatException and aborts init. The highest order seen is kept in
                // maxVolumeOrder.
                long volOrder = Long.parseLong(storageVol.getString(StorageVolumes.VOL_ORDER));
                maxVolumeOrder = Math.max(volOrder, maxVolumeOrder);

                String full_url;
                boolean isS3Type = compareStorageVolumeEnumValue(type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                boolean isDrainVolume = compareStorageVolumeEnumValue(status,
                    StorageVolumes.ENUM_STATUS.getEnumValue(StorageVolumes.STATUS_DRAIN));
                if (isS3Type) {
                    // For S3 the full URL is a key prefix rather than a path: prefix "assets"
                    // gives "assets/", and an empty or null prefix gives "" so keys start at the
                    // bucket root.
                    full_url = StringUtils.isEmpty(prefix) ? "" : prefix + "/";
                    // The object store client is initialised with this volume's region before its
                    // bucket is validated.
                    m_objectStorageManager.init(region);
                    boolean isValidVolume = m_objectStorageManager.validateVolume(name);
                    if (!isValidVolume) {
                        logger.info("invalid storage volume: " + name);
                        throw new Exception("invalid storage volume: " + name);
                    }
                } else {
                    full_url = StorageUtil.getFilePathFromParts(url, prefix);
                    File folder = m_fileStorageManager.validateVolume(full_url);
                    if (folder == null) {
                        logger.info("invalid storage volume: " + name);
                        throw new Exception("invalid storage volume: " + name);
                    }

                    // primary can not be associated with a volume in drain status
                    if (m_primary_legacy == null && !isDrainVolume) {
                        boolean isValid = m_fileStorageManager.testVolume(full_url);
                        if (isValid) {
                            m_primary_legacy = full_url;
                        } else {
                            logger.info("invalid primary volume: " + full_url);
                        }
                    }
                    // Every valid file volume, including draining ones, joins the legacy backup
                    // list as a (volume id, full path) pair.
                    legacyBackupList.add(Pair.of(id, full_url));
                }

                // primary can not be associated with a volume in drain status
                if (m_primary == null && !isDrainVolume) {
                    // Only the first non-drain volume reaches this test, because later volumes
                    // skip the block once m_primary is set. A file volume can be tested twice
                    // here, since the legacy block above ran the same test.
                    boolean isValid;
                    if (isS3Type) {
                        isValid = m_objectStorageManager.testVolume(name, s3TestFileName, full_url);
                    } else {
                        isValid = m_fileStorageManager.testVolume(full_url);
                    }
                    // A failed test on the chosen candidate throws rather than moving on. One
                    // failing first non-drain volume therefore stops init even when later volumes
                    // would pass.
                    if (!isValid) {
                        logger.info("invalid primary volume: " + full_url);
                        throw new Exception("invalid primary volume: " + full_url);
                    } else {
                        m_primary = full_url;
                        // The same row object is kept, so the FULL_URL set further down is also
                        // visible through m_primaryProps.
                        m_primaryProps = storageVol;
                    }
                }

                // m_backups receives the raw URL column, not full_url; for S3 volumes this is
                // whatever that column holds.
                list.add(url);

                storageVol.set(StorageVolumes.FULL_URL, full_url);

                storageProps.add(storageVol);
            }

            // When every volume is draining, neither primary gets set and init fails here.
            if (m_primary == null && m_primary_legacy == null) {
                throw new Exception("TBM: no valid shared storages configured");
            }

            // Set only after every volume passed. An init that throws leaves m_basepath and
            // m_backups as they were, though m_primary may already have been assigned.
            m_basepath = new File(ConfigProperty.contentPath).getAbsolutePath();
            m_backups = list.toArray(new String[]{});
            // The legacy list holds only file volumes.
            m_backups_legacy = legacyBackupList.toArray(new Pair[]{});

            return Rows.getRows(storageProps);
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            throw e;
        }
    }

    /**
     * Looks the volume up by database id in the cached PPS_STORAGE_VOLUMES table and returns null
     * for an unknown id. Callers that chain getString on the result throw for such an id.
     */
    @Override
    public Row getBackupVolumeDetails(long vol) {
        HashMap<Long, Row> volProps = ConfigProperty.enumTablesDataMap.get("PPS_STORAGE_VOLUMES");
        return volProps.get(vol);
    }

    @Override
    public boolean isExists(Id vol) throws Exception {
        return ConfigProperty.enumTablesDataMap.get("PPS_STORAGE_VOLUMES").containsKey(vol.getDatabaseId());
    }

    /**
     * Locates an asset's backup and returns (volume id, file), or null. The stored mapping is
     * tried first. If the mapping points at a volume where the content is gone, the mapping is
     * deleted and the search goes on to the all-volume scan, when fallbackToSearchInAllVolumes is
     * on. A digest mismatch, or any exception while following the mapping, returns null at once
     * without the fallback. The returned volume id is where the file was found, even when the
     * asset was just migrated to the primary.
     */
    public Pair<Long, File> findBackup(Context ctx, String file, Row assetRow, boolean isFile) {
        // The key is split into a relative folder and a file name, the two values the mapping
        // lookup matches on.
        ConcurrentHashMap<String, String> pathElements = StorageUtil.getPathElements(file);
        String path = pathElements.get("relative_path");
        String filename = pathElements.get("filename");

        boolean needMigrationToS3 = false;
        File folder = null;
        Row assetStorage = AssetStorageDAL.getAssetOnStorageByName(ctx, path, filename);
        try {
            if (assetStorage != null) {
                long vol = assetStorage.getId(StorageVolumes.ID).getDatabaseId();
                Id assetId = assetStorage.getId(AssetStorageStatus.ASSET_ID);
                // The volume row is fetched once per field. An unknown volume id yields null, and
                // the resulting exception is caught below, so the whole call returns null.
                String url = this.getBackupVolumeDetails(vol).getString(StorageVolumes.FULL_URL);
                String type = this.getBackupVolumeDetails(vol).getString(StorageVolumes.VOL_TYPE);
                String bucketName = this.getBackupVolumeDetails(vol).getString(StorageVolumes.NAME);
                String s3Prefix = getS3Prefix(this.getBackupVolumeDetails(vol));
                String status = this.getBackupVolumeDetails(vol).getString(StorageVolumes.VOL_STATUS);
                boolean isS3Type = compareStorageVolumeEnumValue(type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                if (isS3Type) {
                    // A file returned from an S3 volume is handed to cleanupS3TempFile by this
                    // class once it is no longer needed.
                    folder = m_objectStorageManager.findBackup(bucketName, file, s3Prefix, isFile);
                } else {
                    folder = m_fileStorageManager.findBackup(url, file);
                    if (folder != null) {
                        boolean isDrainStatus = compareStorageVolumeEnumValue(status,
                            StorageVolumes.ENUM_STATUS.getEnumValue(StorageVolumes.STATUS_DRAIN));
                        // On the mapping path, only a hit on a draining file volume marks the
                        // asset for migration; S3 volumes, draining or not, are not migrated from
                        // here.
                        needMigrationToS3 = isDrainStatus;
                    }
                }
                // The digest check runs only when digests are enabled, the content was found and
                // the mapping has a stored digest. A mapping with a null digest is accepted
                // unchecked.
                if (ConfigProperty.enableDigestForAsset && folder != null && !assetStorage.isNull(AssetStorageStatus.ASSET_DIGEST)) {
                    String originalAssetDigest = assetStorage.getString(AssetStorageStatus.ASSET_DIGEST);
                    String assetDigest = StorageManager.generateDigest(folder.getPath());
                    // The comparison ignores case, so digests that differ only in letter case
                    // still match.
                    if (!originalAssetDigest.equalsIgnoreCase(assetDigest)) {
                        logger.error("Digest mismatch for asset " + file);
                        if (isS3Type) {
                            ObjectStorageManager.cleanupS3TempFile(folder);
                        }
                        // A mismatch returns null straight away: the mapping is kept and the
                        // all-volume fallback is not tried.
                        return null;
                    }
                }
                if (folder != null) {
                    // Migration needs a primary row, the migrateAssetToS3 setting and a draining
                    // source. The mapping is then repointed to the primary with the digest the
                    // migration returned. Otherwise only the last-accessed time is updated.
                    if (m_primaryProps != null && ConfigProperty.migrateAssetToS3 && needMigrationToS3) {
                        logger.info("Migrating asset to S3 {}", file);
                        String migratedAssetDigest = m_objectStorageManager.migrateToS3(m_primaryProps, folder, file);
                        logger.info("Asset migrated to S3, updating asset storage mappings");
                        AssetStorageDAL.updateAssetStorageVolumeIdAndDigest(ctx, assetStorage.getId(AssetStorageStatus.ASSET_ID),
                            assetStorage.getId(AssetStorageStatus.ID), m_primaryProps.getId(StorageVolumes.ID), migratedAssetDigest);
                    } else {
                        //update access time
                        AssetStorageDAL.updateAssetStorageLastAccessed(ctx, assetId, assetStorage.getId(StorageVolumes.ID));
                    }
                    return Pair.of(vol, folder);
                } else {
                    logger.debug("Mapping found, but content not available for asset id: " + assetId.getDatabaseId() + " and path " + url);
                    // The stale mapping is removed before moving on, so a later lookup will not
                    // follow it again.
                    AssetStorageDAL.deleteAssetFromStorage(ctx, assetStorage.getId(StorageVolumes.ID), assetId);
                }
            }
        } catch (Exception ex) {
            logger.error("TBM: error in find backup ", ex);
            return null;
        }
        // Reached when no mapping exists or the mapped content was missing.
        if (ConfigProperty.fallbackToSearchInAllVolumes) {
            logger.debug("Falling back to search in all volumes for path {}", file);
            Triple<Long, File, Boolean> volumeIdFileMigrateFlagTriplet = null;
            try {
                volumeIdFileMigrateFlagTriplet = findInAllBackupVolumes(file, isFile);
            } catch (Exception e) {
                logger.error("TBM: error in findInAllBackupVolumes ", e);
                return null;
            }
            if (volumeIdFileMigrateFlagTriplet != null) {
                String digest = "";
                File f = volumeIdFileMigrateFlagTriplet.getMiddle();
                // In the fallback, a hit on any draining volume, S3 or file, is flagged for
                // migration unless the context is a meeting asset.
                needMigrationToS3 = !ctx.isMeetingAsset() && volumeIdFileMigrateFlagTriplet.getRight();

                if (f != null) {
                    // The found file's digest is computed only when digests are enabled; otherwise
                    // the mapping is written with an empty digest. A failure here returns null
                    // before any migration or mapping update.
                    if (ConfigProperty.enableDigestForAsset) {
                        try {
                            digest = StorageManager.generateDigest(f.getPath());
                        } catch (Exception e) {
                            logger.error("TBM: error while generating digest", e);
                            return null;
                        }
                    }
                    String migratedAssetDigest = "";
                    boolean migrated = false;
                    if (m_primaryProps != null && ConfigProperty.migrateAssetToS3 && needMigrationToS3) {
                        logger.debug("Migrating asset to S3 {}", file);
                        migratedAssetDigest = m_objectStorageManager.migrateToS3(m_primaryProps, f, file);
                        migrated = true;
                    }

                    // A mapping is written only when the caller passed the asset row. Without it
                    // the file is still returned but stays unmapped.
                    if (assetRow != null) {
                        long volumeId = volumeIdFileMigrateFlagTriplet.getLeft();
                        if (migrated) {
                            // After a migration the mapping names the primary with the migration's
                            // digest. If the primary's id cannot be read, the found volume and the
                            // locally computed digest are kept.
                            try {
                                volumeId = m_primaryProps.getLong(StorageVolumes.ID);
                                digest = migratedAssetDigest;
                            } catch (Exception e) {

                            }
                        }
                        AssetStorageDAL.updateAssetOnStorage(ctx, volumeId, assetRow, digest);
                    }
                }
                return Pair.of(volumeIdFileMigrateFlagTriplet.getLeft(), volumeIdFileMigrateFlagTriplet.getMiddle());
            }
        }
        return null;
    }

    /**
     * Backs up a local asset folder to the primary volume and records the mapping. Returns false
     * when there is no primary, when the source is missing under the base path, or when a backup
     * already exists and merge mode keeps it. Errors go to the cluster error log and are rethrown.
     */
    @Override
    public boolean saveFolder(Context ctx, Asset asset, boolean forceBackup, boolean archive, boolean merge) throws Exception {
        String folder = asset.getString(Asset.PHYSICAL_PATH);
        try {
            if (m_primary == null) {
                return false;
            }

            File source = new File(m_basepath, folder);
            if (!source.exists()) {
                logger.info("source folder does not exists: " + source.getAbsolutePath());
                return false;
            }

            // forceBackup removes whatever backup is mapped, along with its parent, before writing
            // a fresh one. In merge mode, for the asset-sweeper caller or a non-archive save, an
            // existing backup anywhere makes the save a no-op.
            if (forceBackup) {
                this.deleteBackup(ctx, source, true);
            } else if (merge && (ctx.getCallerName().equalsIgnoreCase("asset-sweeper") || !archive)) {
                // This lookup carries findBackup's side effects: it may refresh the access time,
                // migrate the asset or delete a stale mapping.
                Pair<Long, File> volumeIdFilePair = findBackup(ctx, folder, asset);
                if (volumeIdFilePair != null) {
                    long volId = volumeIdFilePair.getLeft();
                    logger.info("found file " + folder + " on volumeId " + volId);
                    if (isVolumeS3(volId)) {
                        // The S3 file fetched only to prove the backup exists is discarded before
                        // returning.
                        ObjectStorageManager.cleanupS3TempFile(volumeIdFilePair.getRight());
                    }
                    return false;
                }
            }
            // m_primaryProps is set together with m_primary in validateOrInit, so the null check
            // above also guards this dereference.
            boolean isS3Type = compareStorageVolumeEnumValue(m_primaryProps.getString(StorageVolumes.VOL_TYPE),
                StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
            Pair<Long, String> lengthDigestPair;
            if (isS3Type) {
                String s3Prefix = getS3Prefix(m_primaryProps);
                lengthDigestPair = m_objectStorageManager.saveFolder(source, m_primaryProps.getString(StorageVolumes.NAME),
                    folder, s3Prefix, archive);
            } else {
                lengthDigestPair = m_fileStorageManager.saveFolder(source, folder, archive);
            }
            long size = lengthDigestPair.getLeft();
            // A size of zero or less leaves the asset's compressed byte count unchanged.
            if (size > 0) {
                asset.set(Asset.BYTE_COUNT_COMPRESSED, size);
            }
            long volumeId = m_primaryProps.getLong(StorageVolumes.ID);
            // The mapping records the primary volume with the digest the storage manager returned.
            AssetStorageDAL.updateAssetOnStorage(ctx, volumeId, asset, lengthDigestPair.getRight());

        } catch (Exception e) {
            logger.error("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(), folder});
            throw e;
        }

        return true;
    }

    /**
     * Deletes an asset's backup given its local path, and ignores paths outside the base path. The
     * base path is stripped to form the key: base "/data/content" and path "/data/content/a/b"
     * give "/a/b".
     */
    @Override
    public void deleteBackup(Context ctx, File ff, boolean deleteParent) throws Exception {
        try {
            if (m_primary == null) {
                return;
            }
            String path = ff.getAbsolutePath();
            if (!path.startsWith(m_basepath)) {
                logger.info("BackupManager: invalid path to delete: " + path);
                return;
            }

            String file = path.substring(m_basepath.length());
            ConcurrentHashMap<String, String> pathElements = StorageUtil.getPathElements(file);
            String rel_path = pathElements.get("relative_path");
            String filename = pathElements.get("filename");
            Row assetStorage = AssetStorageDAL.getAssetOnStorageByName(ctx, rel_path, filename);
            // With a mapping, only the mapped volume is cleaned and the mapping removed. Without
            // one, and only if fallback is enabled, a delete is issued on every S3 volume and the
            // legacy manager handles the file volumes; otherwise nothing is deleted.
            if (assetStorage != null) {
                long vol = assetStorage.getId(StorageVolumes.ID).getDatabaseId();
                String url = this.getBackupVolumeDetails(vol).getString(StorageVolumes.FULL_URL);
                String type = this.getBackupVolumeDetails(vol).getString(StorageVolumes.VOL_TYPE);
                String bucketName = this.getBackupVolumeDetails(vol).getString(StorageVolumes.NAME);
                String s3Prefix = getS3Prefix(this.getBackupVolumeDetails(vol));
                Id assetId = assetStorage.getId(AssetStorageStatus.ASSET_ID);

                boolean isS3Type = compareStorageVolumeEnumValue(type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                if (isS3Type) {
                    m_objectStorageManager.deleteBackup(bucketName, file, s3Prefix, deleteParent);
                } else {
                    m_fileStorageManager.deleteBackup(url, file, deleteParent);
                }
                AssetStorageDAL.deleteAssetFromStorage(ctx, assetStorage.getId(StorageVolumes.ID), assetId);
            } else {
                if (ConfigProperty.fallbackToSearchInAllVolumes) {
                    this.deleteInAllS3Volumes(file, deleteParent);
                    BackupManagerFactory.getLegacyBackupManager().deleteBackup(ctx, ff, deleteParent);
                }
            }
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(), ff.getAbsolutePath()});
            throw e;
        }
    }

    /**
     * Returns the backup file for a local path under the base path, or null. A file from an S3
     * volume is not passed to cleanupS3TempFile here, so the caller holds it.
     */
    @Override
    public File retrieveFile(Context ctx, File file, Row assetRow) {
        try {
            if (m_primary == null) {
                return null;
            }

            String filePath = file.getAbsolutePath();
            if (!filePath.startsWith(m_basepath)) {
                logger.info("invalid path to retrieve: " + filePath);
                return null;
            }

            Pair<Long, File> volumeIdFilePair = findBackup(ctx, filePath.substring(m_basepath.length()), assetRow);
            if (volumeIdFilePair == null) {
                return null;
            }
            return volumeIdFilePair.getRight();
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(), file.getAbsolutePath()});
            throw e;
        }
    }

    /**
     * Restores a backup into the base path plus the relative path: a directory backup is copied
     * and anything else is unzipped. The lookup uses isFile true. Returns false when there is no
     * primary or no backup; errors are logged and rethrown.
     */
    @Override
    public boolean retrieveFolder(Context ctx, String relativeFolderPath, Row assetRow) throws Exception {
        File f = null;
        boolean isS3Type = false;
        try {
            if (m_primary == null) {
                return false;
            }

            File folder = new File(m_basepath, relativeFolderPath);

            Pair<Long, File> volumeIdFilePair = findBackup(ctx, relativeFolderPath, assetRow);

            if (volumeIdFilePair != null) {
                long volId = volumeIdFilePair.getLeft();
                isS3Type = isVolumeS3(volId);
                f = volumeIdFilePair.getRight();
            }

            if (f != null) {
                // Here the backup's own form decides between copy and unzip. The row-based
                // overload instead goes by the caller's isFile flag.
                if (f.isDirectory()) {
                    ShellUtil.copyFiles(f, folder, null);
                } else {
                    ShellUtil.unzip(f, folder, false);
                }
            } else {
                logger.info("no backup for " + relativeFolderPath);
                return false;
            }
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(), relativeFolderPath});
            throw e;
        } finally {
            // Runs on success and on failure, so a file from an S3 volume is cleaned up either
            // way. isS3Type stays false until a backup is found, so nothing is cleaned when none
            // was.
            if (isS3Type) {
                ObjectStorageManager.cleanupS3TempFile(f);
            }
        }
        return true;
    }

    /**
     * Row-based restore: the folder comes from the asset's PHYSICAL_PATH. isFile is passed through
     * to the lookup and picks unzip when true and copy when false, without checking what the
     * backup actually is.
     */
    public boolean retrieveFile(Context ctx, Row assetRow, boolean isFile) throws Exception {
        String relativeFolderPath = assetRow.getString(Asset.PHYSICAL_PATH);
        File f = null;
        boolean isS3Type = false;
        try {
            if (m_primary == null) {
                return false;
            }

            File folder = new File(m_basepath, relativeFolderPath);

            Pair<Long, File> volumeIdFilePair = findBackup(ctx, relativeFolderPath, assetRow, isFile);

            if (volumeIdFilePair != null) {
                long volId = volumeIdFilePair.getLeft();
                isS3Type = isVolumeS3(volId);
                f = volumeIdFilePair.getRight();
            }

            if (f != null) {
                if (isFile) {
                    ShellUtil.unzip(f, folder, false);
                } else {
                    ShellUtil.copyFiles(f, folder, null);
                }
            } else {
                logger.info("no backup for " + relativeFolderPath);
                return false;
            }
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(), relativeFolderPath});
            throw e;
        } finally {
            if (isS3Type) {
                ObjectStorageManager.cleanupS3TempFile(f);
            }
        }
        return true;
    }

    @Override
    public boolean retrieveFolder(Context ctx, Row assetRow, boolean isFile) throws Exception {
        return retrieveFile(ctx, assetRow, isFile);
    }

    @Override
    public String getPrimary() {
        return m_primary;
    }

    @Override
    public String[] getBackups() {
        return m_backups;
    }

    @Override
    public String getBackups(int index) {
        return m_backups[index];
    }

    /**
     * Defaults isFile to true for callers of the interface method.
     */
    @Override
    public Pair<Long, File> findBackup(Context ctx, String file, Row assetRow) {
        return findBackup(ctx, file, assetRow, true);
    }

    /**
     * Scans the backup volumes in the order getAllBackupVolumes returns them and stops at the
     * first volume holding the file. Returns (volume id, file, draining flag), or null when
     * nothing matches or no volume list is available.
     */
    private Triple<Long, File, Boolean> findInAllBackupVolumes(String file, boolean isFile) throws Exception {
        Rows backupVolumes = getAllBackupVolumes();
        if (backupVolumes != null) {
            Iterator<Row> itr = backupVolumes.iterator();
            while (itr.hasNext()) {
                Row backupVolume = itr.next();
                String type = backupVolume.getString(StorageVolumes.VOL_TYPE);
                long volumeId = backupVolume.getLong(StorageVolumes.ID);
                boolean isS3Type = compareStorageVolumeEnumValue(type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                String status = backupVolume.getString(StorageVolumes.VOL_STATUS);
                boolean isDrainStatus = compareStorageVolumeEnumValue(status,
                    StorageVolumes.ENUM_STATUS.getEnumValue(StorageVolumes.STATUS_DRAIN));
                boolean migrationNeeded = isDrainStatus;

                if (isS3Type) {
                    String s3Prefix = getS3Prefix(backupVolume);
                    File folder = m_objectStorageManager.findBackup(backupVolume.getString(StorageVolumes.NAME), file,
                        s3Prefix, isFile);
                    if (folder != null) {
                        logger.info("TBM: findInAllBackupVolumes- found in S3 volume: " + volumeId);
                        return Triple.of(volumeId, folder, migrationNeeded);
                    }
                } else {
                    String url = backupVolume.getString(StorageVolumes.FULL_URL);
                    File folder = m_fileStorageManager.findBackup(url, file);
                    if (folder != null) {
                        logger.info("TBM: findInAllBackupVolumes- found in non S3 volume: " + volumeId);
                        return Triple.of(volumeId, folder, migrationNeeded);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Issues a delete for the key on every S3 volume. File volumes are skipped here; deleteBackup
     * hands those to the legacy manager.
     */
    private void deleteInAllS3Volumes(String file, boolean deleteParent) throws Exception {
        Rows s3Volumes = getAllBackupVolumes();
        if (s3Volumes != null) {
            Iterator<Row> itr = s3Volumes.iterator();
            while (itr.hasNext()) {
                Row s3Volume = itr.next();
                String type = s3Volume.getString(StorageVolumes.VOL_TYPE);
                String s3Prefix = getS3Prefix(s3Volume);
                boolean isS3Type = compareStorageVolumeEnumValue(type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                if (isS3Type) {
                    m_objectStorageManager.deleteBackup(s3Volume.getString(StorageVolumes.NAME), file, s3Prefix, deleteParent);
                }
            }
        }
    }

    /**
     * Reports whether a volume id names an S3 volume. A null id, an unknown id or any error
     * reading the row gives false, so callers skip S3 cleanup rather than fail.
     */
    private boolean isVolumeS3(Long volumeId) {
        if (volumeId == null) {
            return false;
        }
        try {
            Row v = getBackupVolumeDetails(volumeId);
            if (v == null) {
                return false;
            }
            String type = v.getString(StorageVolumes.VOL_TYPE);
            return compareStorageVolumeEnumValue(
                    type,
                    StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
        } catch (Exception e) {
            logger.warn("TBM: Failed to read volume type for id={}", volumeId, e);
            return false;
        }
    }
}
