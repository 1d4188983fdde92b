package com.lanvadex.airspeed.content;

import com.lanvadex.airspeed.Rows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the backup manager: the volume-tracking one once storage volumes are configured
 * (PPS_STORAGE_VOLUMES), else the folder-based one set up from SHARED_STORAGE.
 */
public class BackupManagerFactory
{
    private static final Logger logger = LogManager.getLogger(BackupManagerFactory.class);
    private static final BackupManager legacy = new BackupManager();
    private static volatile BackupManager tracking = null;

    public static BackupManager getBackupManager()
    {
        if (tracking == null)
        {
            synchronized (BackupManagerFactory.class)
            {
                Rows vols = legacy.getAllBackupVolumes();
                if (tracking == null && vols != null)
                {
                    try
                    {
                        TrackingBackupManager m = new TrackingBackupManager();
                        m.validateOrInit(vols);
                        tracking = m;
                    }
                    catch (Exception e)
                    {
                        logger.error("storage volumes not usable, using the backup folders", e);
                    }
                }
            }
        }
        return tracking != null ? tracking : legacy;
    }

    public static BackupManager getLegacyBackupManager()
    {
        return legacy;
    }

    /** Assets must be deployed in full when there is no shared storage to restore them from. */
    public static boolean needFullDeploy()
    {
        return getBackupManager().getPrimary() == null;
    }
}
