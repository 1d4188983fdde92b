/*
 * Manages backup files on local volumes: checking that a folder exists and is writable, finding a
 * backup file and timing the lookup, saving a source folder into the primary backup location
 * either zipped or copied, and deleting a backup. All methods are static and share only the logger
 * and the number format used in timing messages. saveFolder reads its destination root from
 * BackupManagerFactory and the archive, compression and digest switches from ConfigProperty, so
 * those must be set before it runs.
 */
package com.adobe.connect.content;

import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;

import java.io.File;
import java.text.DecimalFormat;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileStorageManager extends StorageManager {

    private static final Logger logger = LogManager.getLogger(FileStorageManager.class);
    /**
     * Formats millisecond timings with grouping and two decimals, e.g. 1234.5 becomes "1,234.50".
     */
    protected static DecimalFormat doubleFormat = new DecimalFormat("#,##0.00");

    public static File validateVolume(String path) {
		try {
			File folder = new File(path);
            // A relative path is resolved under ConfigProperty.contentPath, so "vol1" becomes
            // contentPath/vol1; absolute paths are used as given.
            if (!folder.isAbsolute()) {
                folder = new File(ConfigProperty.contentPath, path);
            }
			if (!folder.isDirectory()) {
				throw new Exception("invalid backup folder: "+ folder.getPath());
			}
			return folder;			
		} catch( Exception ex ) {
			return null;
		}
	}
	
	public static boolean testVolume(String path){
		try{
			File tempFile = null;
			// Writability is proven by creating and then deleting a temp file with the "backup"
			// prefix; a missing, read-only or non-directory path throws and yields false.
			tempFile = File.createTempFile( "backup", null, new File(path) );
			tempFile.delete();
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	public static boolean isExists(String vol, String file) {
        File f =  new File(vol, file);
        boolean isFileExists = f.exists();
		return isFileExists;
	}
	
	public static File findBackup(String vol, String file) {
        double startTime = System.nanoTime();
        File f =  new File(vol, file);
        boolean isFileExists = f.exists();
        // The nanoTime difference is in nanoseconds; dividing by 1,000,000 gives milliseconds.
        double elapsed = System.nanoTime() - startTime;
        if (isFileExists) {
            if (logger.isDebugEnabled()) {
                logger.debug("FSM: File.exists() " + file + " executed in {} millis", doubleFormat.format(elapsed / 1000000));
            } else {
                // Without debug logging only slow checks are reported: 7,200,000,000 ns is 7200
                // ms, above the 5000 ms limit, and is logged as "7,200.00".
                if ((elapsed / 1000000 > 5000)) {
                    logger.info("FSM: File.exists() " + file + " executed in {} millis", doubleFormat.format(elapsed / 1000000));
                }
            }
            return f;
        }
        return null;
    }
	
	public static Pair<Long, String> saveFolder(File source, String folder, boolean archive) throws Exception {
        Long size = (long) 0;
        File dest = new File( BackupManagerFactory.getBackupManager().getPrimary(), folder);
		
		// Zip file/dir if required
		if(ConfigProperty.archiveAssets && archive){
			// Zipping writes dest as a file, so only its parent folders are created, while the
			// copy branch creates dest itself.
			dest.getParentFile().mkdirs();
			ShellUtil.zip(source, dest, ConfigProperty.compressAssets);
			if (dest.exists()) {
                size = dest.length();
                String digest = "";
                if (ConfigProperty.enableDigestForAsset) {
                    digest = generateDigest(dest.getPath());
                }
                Pair<Long, String> sizeDigestPair = Pair.of(size, digest);
                return sizeDigestPair;
            }
		}else{
			dest.mkdirs();
			ShellUtil.copyFiles(source, dest, null);
		}
        // Reached by the copy branch and by a zip that left no file at dest; both report size 0
        // and an empty digest.
        return Pair.of(size, "");
	}

	//Delete the backup file
	public static void deleteBackup(String vol, String file, boolean deleteParent) throws Exception {
		File f = findBackup(vol, file);
		if( f != null ) {			
			// When the backup is the only entry in its folder, the folder itself is deleted
			// instead, so no empty folder is left behind.
			if (deleteParent) {
				File parent = f.getParentFile();
				if ( (parent != null) && (parent.list().length == 1) ) {
					f = parent;
				}
			}
			logger.info("BackupManager: deleting "+ f.getAbsolutePath());
			ShellUtil.delete( f);
		}
	}
	
	public static File retrieveFile(File file) throws Exception{
		return null;
	}
	
	public static boolean retrieveFolder(String relativeFolderPath) throws Exception{
		return false;
	}
	
}
