package com.lanvadex.airspeed.content;

import com.adobe.connect.content.FileStorageManager;
import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.content.StorageUtil;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.StorageVolumes;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import org.apache.log4j.Logger;

/**
 * Backup settings live in static fields shared by all callers. Until validateOrInit succeeds, the
 * primary is null and every save, delete and retrieve call does nothing. New backups go to the
 * first configured folder; lookups search all folders in configured order.
 */
public class BackupManager
{
    private static final Logger logger = Logger.getLogger(BackupManager.class);

    private static boolean m_archive;
    private static String m_basepath = null;
    private static String m_primary = null;
    private static String[] m_backups = new String[0];

    /** Volume-based state, set by TrackingBackupManager.validateOrInit(Rows), which keeps its own primary and base path. */
    protected static long maxVolumeOrder = 0;
    protected static String m_primary_legacy = null;
    protected static Pair<Long, String>[] m_backups_legacy = new Pair[0];
    protected static Row m_primaryProps = null;
    protected final ObjectStorageManager m_objectStorageManager = new ObjectStorageManager();
    protected final FileStorageManager m_fileStorageManager = new FileStorageManager();

    /** Whether a volume column value (a name or a number) stands for the enum value. */
    public static boolean compareStorageVolumeEnumValue(String value, long enumValue)
    {
        if (value == null)
            return false;
        if (StringUtils.isNumeric(value))
            return Long.parseLong(value) == enumValue;
        for (com.lanvadex.airspeed.Info.Enum e : new com.lanvadex.airspeed.Info.Enum[]{StorageVolumes.ENUM_TYPE, StorageVolumes.ENUM_STATUS})
        {
            if (e.contains(value) && e.getEnumValue(value) == enumValue)
                return true;
        }
        return false;
    }

    /** The key prefix inside an S3 volume's bucket: "prefix/", or "" without a prefix. */
    public static String getS3Prefix(Row volume) throws Exception
    {
        if (volume.contains(StorageVolumes.FULL_URL) && !volume.isNull(StorageVolumes.FULL_URL))
            return volume.getString(StorageVolumes.FULL_URL);
        String prefix = volume.isNull(StorageVolumes.PREFIX) ? null : volume.getString(StorageVolumes.PREFIX);
        return StringUtils.isEmpty(prefix) ? "" : prefix + "/";
    }

    /** The cached storage volumes in volume order, or null when none are configured. */
    public Rows getAllBackupVolumes()
    {
        HashMap<Long, Row> vols = ConfigProperty.enumTablesDataMap.get("PPS_STORAGE_VOLUMES");
        if (vols == null || vols.isEmpty())
            return null;
        List<Row> list = new ArrayList<Row>(vols.values());
        list.sort(Comparator.comparingLong(r -> {
            try { return Long.parseLong(r.getString(StorageVolumes.VOL_ORDER)); } catch (Exception e) { return Long.MAX_VALUE; }
        }));
        return Rows.getRows(list);
    }

    /** Takes the file volumes among the rows as the backup folders; returns the rows. */
    public Rows validateOrInit(Rows storageVols) throws Exception
    {
        StringBuilder paths = new StringBuilder();
        for (Row v : storageVols.toList())
        {
            if (!compareStorageVolumeEnumValue(v.getString(StorageVolumes.VOL_TYPE), StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3)))
                paths.append(StorageUtil.getFilePathFromParts(v.getString(StorageVolumes.URL), v.isNull(StorageVolumes.PREFIX) ? null : v.getString(StorageVolumes.PREFIX))).append(';');
        }
        validateOrInit(ConfigProperty.contentPath, paths.toString(), true, m_archive);
        return storageVols;
    }

    public Row getBackupVolumeDetails(long vol)
    {
        HashMap<Long, Row> vols = ConfigProperty.enumTablesDataMap.get("PPS_STORAGE_VOLUMES");
        return vols == null ? null : vols.get(vol);
    }

    public boolean isExists(Id vol) throws Exception
    {
        return getBackupVolumeDetails(vol.getDatabaseId()) != null;
    }

    public Row getPrimaryVolumeDetails()
    {
        return m_primaryProps;
    }

    public String getPrimary()
    {
        return m_primary;
    }

    public String[] getBackups()
    {
        return m_backups;
    }

    public String getBackups(int index)
    {
        return m_backups[index];
    }

    public Pair<Long, File> findBackup(Context ctx, String file, Row assetRow)
    {
        File f = findBackup(file);
        return f == null ? null : Pair.of(0L, f);
    }

    /** Saves the asset's folder; false when no backup folder is configured. */
    public boolean saveFolder(Context ctx, Asset asset, boolean forceBackup, boolean archive, boolean merge) throws Exception
    {
        return saveFolder(ctx, asset.getString(Asset.PHYSICAL_PATH), forceBackup, archive, merge);
    }

    public boolean saveFolder(Context ctx, String folder, boolean forceBackup, boolean archive, boolean merge) throws Exception
    {
        return saveFolder(folder, forceBackup, archive);
    }

    /** Deletes the backup from the configured folders and from every file volume. */
    public void deleteBackup(Context ctx, File ff, boolean deleteParent) throws Exception
    {
        deleteBackup(ff, deleteParent);
        String path = ff.getAbsolutePath(), base = new File(ConfigProperty.contentPath).getAbsolutePath();
        if (path.startsWith(base))
        {
            for (Pair<Long, String> vol : m_backups_legacy)
                FileStorageManager.deleteBackup(vol.getRight(), path.substring(base.length()), deleteParent);
        }
    }

    public File retrieveFile(Context ctx, File file, Row assetRow) throws Exception
    {
        return retrieveFile(file);
    }

    public boolean retrieveFolder(Context ctx, String relativeFolderPath, Row assetRow) throws Exception
    {
        return retrieveFolder(relativeFolderPath);
    }

    public boolean retrieveFolder(Context ctx, Row assetRow, boolean isFile) throws Exception
    {
        return retrieveFolder(assetRow.getString(Asset.PHYSICAL_PATH));
    }

    /**
     * Validates and initializes the ContentServer backup settings
     * 
     * @param csPath The top-level path for ContentServer
     * @param backupPath Semicolon-separated list of backup folders
     * @param init Not used; the settings are always loaded into memory
     * @param archive Flag indicating whether ContentServer backups is done
     *        using archiving. If not, the selected files and folders will
     *        be directly copied in their original tree to the backup folder
     * @return Returns whether or not a backup folder is configured
     * @throws Exception Thrown if settings are invalid or if validating or
     *         loading the BackupManager settings fails
     */
    static public boolean validateOrInit(String csPath, String backupPath,
            boolean init, boolean archive)
            throws Exception
    {
        String[] folders = null;
        if (null != backupPath && backupPath.length() > 0)
        {
            folders = backupPath.split(";");
        }
        // A null or empty path, or one such as ";" that splits to no elements, turns backups off
        // and clears the current folder settings.
        if (null == folders || folders.length == 0)
        {
            logger.info("no backup storage configured");
            m_primary = null;
            m_backups = new String[0];
            return false;
        }

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < folders.length; i++)
        {
            String folderPath = folders[i].trim();
            File folder = new File(folderPath);
            // Relative entries are resolved against csPath, e.g. backup under /cs becomes
            // /cs/backup. Every entry must be an existing directory or the whole setting is
            // rejected.
            if (!folder.isAbsolute())
            {
                folder = new File(csPath, folderPath);
            }
            if (!folder.isDirectory())
            {
                throw new Exception("invalid backup folder: " + folder.getPath());
            }
            list.add(folder.getAbsolutePath());

        }
        if (list.size() == 0)
        {
            throw new Exception("no valid backup folders configured");
        }

        // simple writability test
        String primary = list.get(0);
        File tempFile = null;
        try
        {
            // createTempFile throws when the primary folder cannot be written, leaving tempFile
            // null. The probe file is removed at once.
            tempFile = File.createTempFile("backup", null, new File(primary));
            tempFile.delete();
        } catch (Exception e)
        {
            logger.info("Exception thrown", e);
        }
        if (null == tempFile)
        {
            throw new Exception("cannot write to backup folder: " + primary);
        }

        // Settings change only after every check passes, so a failed call keeps the previous
        // configuration; a successful call replaces it entirely.
        m_basepath = new File(csPath).getAbsolutePath();
        m_primary = primary;
        m_backups = list.toArray(new String[0]);
        m_archive = archive;

        return true;
    }

    /**
     * Gets a File object representing a backup file or path
     * 
     * @param file The relative path to the original file
     * @return A File object representing the backup file /path
     *         if it exists
     */
    static public File findBackup(String file)
    {
        // The first configured folder holding the path wins. With no settings loaded the list is
        // empty and null is returned.
        for (int i = 0; i < m_backups.length; i++)
        {
            File f = new File(m_backups[i], file);
            if (f.exists())
                return f;
        }
        return null;
    }

    /**
     * Save a file as a backup
     * 
     * @param parentFolder The main folder to which the file to backup belongs
     *                     (ie. contentdb/ or uploads/)
     * @param file The file to backup
     * @throws Exception An error occurred trying to save the file
     */
    static public void saveFile(String parentFolder, File file)
            throws Exception
    {
        try
        {
            if (m_primary == null)
                return;

            String filePath = file.getAbsolutePath();
            String parentPath = new File(m_basepath, parentFolder).getAbsolutePath();
            if (!filePath.startsWith(parentPath))
            {
                logger.info("invalid path to backup: " + filePath);
                return;
            }

            // Example: base /cs, parentFolder uploads and file /cs/uploads/a/b.txt give csPath
            // /uploads/a/b.txt and localPath /a/b.txt. If some backup folder already holds
            // uploads, the file goes there plus /a/b.txt; otherwise it goes under the primary plus
            // /uploads/a/b.txt.
            String csPath = filePath.substring(m_basepath.length());
            String localPath = filePath.substring(parentPath.length());
            File dest = findBackup(parentFolder);
            if (dest == null)
                dest = new File(m_primary, csPath);
            else
                dest = new File(dest, localPath);

            // The destination tree may not exist yet in the backup folder.
            dest.getParentFile().mkdirs();
            ShellUtil.copyFile(file, dest);
        } catch (Exception e)
        {
            // Failures are logged and reported as a backup disk error, then rethrown to the
            // caller.
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{
                e.toString(), file.getAbsolutePath()
            });
            throw e;
        }
    }

    /**
     * Save a folder and its contents as a backup
     * 
     * @param fpSource The relative path to the folder to backup (as relative
     *                 from the ContentServer main directory)
     * @throws Exception An error occurred trying to save the folder
     */
    static public void saveFolder(String fpSource)
            throws Exception
    {
        // Keeps an existing backup and archives if the settings enable archiving.
        saveFolder(fpSource, false, true);
    }

    /**
     * Save a folder and its contents as a backup
     * 
     * @param fpSource The relative path to the folder to backup (as relative
     *                 from the ContentServer main directory)
     * @param purgeExisting Purge any existing backup at that path if necessary
     * @return Whether the backup was written
     * @throws Exception An error occurred trying to save the folder
     */
    static public boolean saveFolder(String fpSource, boolean purgeExisting, boolean archive)
            throws Exception
    {
        try
        {
            if (m_primary == null)
                return false;

            File source = new File(m_basepath, fpSource);
            if (!source.exists())
            {
                logger.info("source folder does not exists: " + source.getAbsolutePath());
                return false;
            }

            // Without purging, a backup of this folder in any configured folder, not only the
            // primary, means nothing is written.
            if (purgeExisting)
                deleteBackup(source, true);
            else if (findBackup(fpSource) != null)
                return false;

            File dest = new File(m_primary, fpSource);
            // A zip is written only when archiving is enabled both in the settings and for this
            // call. The zip takes the folder's own path as its file name, so only the parent
            // folder is created. retrieveFolder tells the two forms apart by whether the backup is
            // a directory.
            if (m_archive && archive)
            {
                dest.getParentFile().mkdirs();
                ShellUtil.zip(source, dest, false);
            }
            else
            {
                dest.mkdirs();
                ShellUtil.copyFiles(source, dest, null);
            }
            return true;
        } catch (Exception e)
        {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{
                e.toString(), fpSource
            });
            throw e;
        }
    }

    /**
     * Delete a backup file or folder
     * 
     * @param ff The file or folder to remove from the archive
     * @param deleteParent Set to delete the parent folder as long as it only
     *                     contains a file or a folder that needs to be deleted.
     *                     (For example, a folder containing a single object's
     *                     base file history should be deleted if all the base
     *                     files are deleted).
     * @throws Exception An error occurred trying to delete the file or folder from
     *                   the archive
     */
    static public void deleteBackup(File ff, boolean deleteParent)
            throws Exception
    {
        try
        {
            if (m_primary == null)
                return;

            String path = ff.getAbsolutePath();

            if (!path.startsWith(m_basepath))
            {
                logger.info("BackupManager: invalid path to delete: " + path);
                return;
            }

            // The backup is looked up by the path relative to the base, e.g. /cs/contentdb/x under
            // base /cs is looked up as /contentdb/x in each backup folder in turn.
            File f = findBackup(path.substring(m_basepath.length()));
            if (f != null)
            {

                // With deleteParent, the parent is deleted instead when this entry is its only
                // content, e.g. a history folder whose last file goes.
                if (deleteParent)
                {
                    File parent = f.getParentFile();

                    // Parent holds only this entry
                    if (parent != null && parent.list().length == 1)
                    {
                        f = parent;
                    }
                }

                logger.info("BackupManager: deleting " + f.getAbsolutePath());
                ShellUtil.delete(f);
            }

        } catch (Exception e)
        {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{
                e.toString(), ff.getAbsolutePath()
            });
            throw e;
        }
    }

    /**
     * Retrieve a backup file
     * 
     * @param file The original file whose backup should be retrieved
     * @return The backup file if it exists, or null
     * @throws Exception The backup file could not be retrieved
     */
    static public File retrieveFile(File file)
            throws Exception
    {
        try
        {
            if (m_primary == null)
                return null;

            String path = file.getAbsolutePath();
            if (!path.startsWith(m_basepath))
            {
                logger.info("invalid path to retrieve: " + path);
                return null;
            }

            // Only locates the backup; nothing is copied back.
            return findBackup(path.substring(m_basepath.length()));
        } catch (Exception e)
        {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{
                e.toString(), file.getAbsolutePath()
            });
            throw e;
        }
    }

    /**
     * Retrieves a backup folder and its contents and extract it
     * locally
     * 
     * @param relativeFolderPath The relative path to the folder to retrieve
     * @return Returns true if the extraction was successful
     * @throws Exception Could not extract the backup folder
     */
    static public boolean retrieveFolder(String relativeFolderPath)
            throws Exception
    {
        try
        {
            if (m_primary == null)
                // Ignore if no backups
                return false;

            // The backup is restored into the same relative path under the base folder.
            File folder = new File(m_basepath, relativeFolderPath);
            File f = findBackup(relativeFolderPath);
            if (f != null)
            {
                if (f.isDirectory())
                {
                    ShellUtil.copyFiles(f, folder, null);
                }
                else
                {
                    ShellUtil.unzip(f, folder);
                }
            } else
            {
                logger.info("no backup for " + relativeFolderPath);
                return false;
            }

            return true;
        } catch (Exception e)
        {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{
                e.toString(), relativeFolderPath
            });
            throw e;
        }
    }

} // class
