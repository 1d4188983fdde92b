/*
 * Moves asset content between local files and S3 buckets through a single shared static S3 client
 * that init builds once and every S3 call then reuses. Uploads either mirror a local folder as one
 * object per file or zip the folder and upload the archive, returning its size and optional
 * digest. Downloads land in uniquely named entries under the configured S3 temp path, and
 * cleanupS3TempFile removes them afterwards. Deletes remove one object or every object under a
 * prefix, paging through listings. Object keys are always the parent prefix followed directly by
 * the key, with no separator added.
 */
package com.adobe.connect.content;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.VersionListing;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.StorageVolumes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectStorageManager extends StorageManager
{
	/**
	 * Shared by every method; only debug and info output depend on the configured level.
	 */
	private static final Logger logger            = LogManager.getLogger(ObjectStorageManager.class);
	
	/**
	 * Stays null until init runs, so init must be called before any method that reaches S3.
	 */
	private static AmazonS3 s3Client = null;

	/**
	 * Formats elapsed milliseconds for logs, e.g. 5234.5 becomes "5,234.50".
	 */
	protected static DecimalFormat doubleFormat = new DecimalFormat("#,##0.00");
	
	/**
	 * 
	 * Initialisation S3 client
	 * 
	 * @param region
	 */
	public static void init(String region)
	{
		// Only the first call builds the client; later calls, even with another region, keep the
		// existing one.
		if (s3Client == null)
		{
			// S3_ENDPOINT, when set, names an S3-compatible store (path-style) in place of AWS's endpoint for the region
			String endpoint = ConfigProperty.propertyMap.getOrDefault("S3_ENDPOINT", "");
			AmazonS3ClientBuilder builder = endpoint.isEmpty() ? AmazonS3ClientBuilder.standard().withRegion(region)
					: AmazonS3ClientBuilder.standard().withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
			// When credentials are required, the configured key, secret and session token are
			// supplied as fixed session credentials; otherwise the builder's default credential
			// lookup applies.
			if (ConfigProperty.awsCredentialsRequiredForS3Storage)
			{
				s3Client = builder
						.withCredentials(new AWSStaticCredentialsProvider(new BasicSessionCredentials(ConfigProperty.awsKey,
								ConfigProperty.awsSecret, ConfigProperty.awsToken)))
						.build();
			}else{
					s3Client = builder.build();
			}

		}
	}

	/**
	 * validate provided S3 bucket.
	 *
	 * @param bucketName
	 * @return
	 */
	public static boolean validateVolume(String bucketName) {
		// Throws a NullPointerException if init has not run yet.
		return s3Client.doesBucketExistV2(bucketName);
	}

	/**
	 * test provided S3 bucket.
	 *
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 * @return
	 */
	public static boolean testVolume(String bucketName, String key, String parentPrefix) {
		// A volume passes only if a small object can be both written and deleted under the parent
		// prefix plus key; any exception from either step is logged and reported as false.
		try {
			writeTestFileToS3(bucketName, key, parentPrefix);
			deleteTestFileFromS3(bucketName, key, parentPrefix);
			return true;
		}catch (Exception e){
			logger.error("ObjectStorageManager: error in testing volume", e);
		}
		return false;
	}

	/**
	 * Returns folder containing backup of the provided file.
	 * 
	 * @param key
	 * @param parentPrefix
	 * @return
	 */
	public static File findBackup(String bucketName, String key, String parentPrefix, boolean isFile) {
		File folder;
		// Timed with nanoTime, so dividing by 1,000,000 gives milliseconds.
		double startTime = System.nanoTime();
		if (isFile) {
			// A random UUID name keeps concurrent downloads into the temp folder from overwriting
			// each other.
			File file = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
			// Returns null instead of throwing when the download fails, so callers must check the
			// result.
			folder = retrieveFile(bucketName, key, file, parentPrefix);
		} else {
			folder = retrieveFolder(bucketName, key, parentPrefix);
		}
		double elapsed = (System.nanoTime() - startTime);
		if(logger.isDebugEnabled()) {
			logger.debug ("ObjectStorage: File.exists() " + key + " executed in {} millis", doubleFormat.format(elapsed/1000000));
		}
		else if(elapsed/1000000 > 5000) {
			logger.info("ObjectStorage: File.exists() " + key + " executed in {} millis", doubleFormat.format(elapsed/1000000));
		}
		
		return folder;		
	}
	
	/**
	 * 
	 * Upload a new folder to the provided destination
	 * 
	 * @param source
	 * @throws Exception
	 */
	public static Pair<Long, String> saveFolder(File source, String bucketName, String prefix, String parentPrefix, boolean archive)
	        throws Exception
	{
		if (source.exists())
		{
			// Both the global archive setting and the caller's flag must be true; the
			// non-short-circuit & still yields true only when both are.
			if(ConfigProperty.archiveAssets & archive) {
				return createZipContent(source, bucketName, prefix, parentPrefix);
			}
			else {
				// Per-file uploads yield no length or digest, hence the (0, "") result below.
				putFiles(source, bucketName, prefix, parentPrefix);
			}
		}else{
			throw new Exception ("source doesn't exist" + getS3KeyToLog(bucketName, parentPrefix, prefix));
		}		
		return Pair.of(0L, "");
	}

	/**
	 *
	 * Delete file from the provided bucket
	 *
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 */
	public static void deleteFile(String bucketName, String key, String parentPrefix)
	{
		s3Client.deleteObject( bucketName, parentPrefix + key);
	}

	/**
	 * Deletes the object with the provided key, or all objects under it as a prefix.
	 * 
	 * @param key
	 * @throws Exception 
	 */
	public static void deleteBackup(String bucketName, String key, String parentPrefix, boolean deleteParent)
	        throws Exception
	{		
		if (deleteParent)
		{
			// Normalises the key into an object name, e.g. "\a\b\" becomes "/a/b/", then "/a/b",
			// then "a/b".
			key = key.replace("\\", "/");
			if (key.endsWith("/"))
			{
				key = key.substring(0, key.length() - 1);
			}
			if (key.startsWith("/"))
			{
				key = key.substring(1);
			}
			logger.debug ("ObjectStorageManager: deleting file with key: " + getS3KeyToLog(bucketName, parentPrefix, key));
			// Deletes exactly one object; anything stored under that key as a folder prefix is
			// left in place.
			s3Client.deleteObject(new DeleteObjectRequest(bucketName, parentPrefix + key));
		}
		else
		{
			// Treats the key as a prefix and removes every object beneath it.
			deleteFilesFromFolder(bucketName, key, parentPrefix);
		}
	}
	
	private static void deleteFilesFromFolder(String bucketName, String prefix, String parentPrefix)
	{
		// The prefix is matched as plain text, so "12" also matches keys starting "123".
		ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(parentPrefix + prefix);
		ListObjectsV2Result result;
		do {            
		   result = s3Client.listObjectsV2(req);                
		   // An empty page ends the deletion with an error log; on the first page this means
		   // nothing matched.
		   if (result.getObjectSummaries() == null || result.getObjectSummaries().size() == 0)
		   {
			   logger.error ("ObjectStorageManager: folder empty: " + getS3KeyToLog(bucketName, parentPrefix, prefix));
			   return;
		   }
		   
		   logger.debug ("ObjectStorageManager: deleting folder with key: " + getS3KeyToLog(bucketName, parentPrefix, prefix) + " Files count: " + result.getObjectSummaries().size());		   
		   
		   for (S3ObjectSummary objectSummary : result.getObjectSummaries())
		   {
			   s3Client.deleteObject(new DeleteObjectRequest(bucketName, objectSummary.getKey()));
		   }
		   // The continuation token carries the next page request until the listing is no longer
		   // truncated.
		   req.setContinuationToken(result.getNextContinuationToken());          
		} while(result.isTruncated());
	}

	/**
	 * Retrieves file from from the provided bucket
	 * 
	 * @param bucketName
	 * @param key
	 * @param file
	 * @param parentPrefix
	 */
	public static File retrieveFile(String bucketName, String key, File file, String parentPrefix)
	{
		try
		{
			// Drops one trailing slash so a folder-style key names an object.
			if (key.endsWith("/"))
			{
				key = key.substring(0, key.length() - 1);
			}

			logger.debug ("ObjectStorageManager: retrieveFile with key " + getS3KeyToLog(bucketName, parentPrefix, key));
			try
			{
	            // try-with-resources closes the S3 object, its stream and the output file even
	            // when copying fails midway.
	            try (S3Object o = s3Client.getObject(new GetObjectRequest(bucketName, parentPrefix + key));
	                S3ObjectInputStream s3is = o.getObjectContent();
	                FileOutputStream fos = new FileOutputStream(file)) {
	                // Copies in 1 KB chunks, writing only the bytes actually read on each pass.
	                byte[] read_buf = new byte[1024];
	                int read_len = 0;
	                while ((read_len = s3is.read(read_buf)) != -1) {
	                    fos.write(read_buf, 0, read_len);
	                }
	            }
				
				return file;
			}
			catch (Exception ex)
			{
				logger.error ("ObjectStorageManager: error in file retrieval for path: " + getS3KeyToLog(bucketName, parentPrefix, key));
				// Failures are logged without the exception and returned as null.
				return null;
			}
			
		}catch (Exception ex)
		{
			logger.error ("ObjectStorageManager: error in file retrieval for path: " + getS3KeyToLog(bucketName, parentPrefix, key));
			return null;
		}
	}
	
	/**
	 * Retrieves folder from provided bucket
	 * 
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 * @return
	 */
	public static File retrieveFolder(String bucketName, String key, String parentPrefix)
	{
		try
		{
			ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(parentPrefix + key);
			ListObjectsV2Result result;
			// The downloaded tree is rebuilt under this fresh temp directory, which is returned on
			// success.
			File file = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
			do {            
			   result = s3Client.listObjectsV2(req);                
			   if (result.getObjectSummaries() == null || result.getObjectSummaries().size() == 0)
			   {
				   logger.error ("ObjectStorageManager: folder empty: " + getS3KeyToLog(bucketName, parentPrefix, key));
				   return null;
			   }
			   
			   logger.debug ("ObjectStorageManager: retrieveFolder with key " + getS3KeyToLog(bucketName, parentPrefix, key) + 
                                        " folder size " + result.getObjectSummaries().size());
			   
			   for (S3ObjectSummary objectSummary : result.getObjectSummaries())
			   {
				   // Strips the listed prefix to keep the relative path, e.g. with parentPrefix
				   // "a/" and key "x", the object "a/x/d/f.txt" is written to <temp>/d/f.txt.
				   File target = new File(file, objectSummary.getKey().substring((parentPrefix + key).length()));
				   // Creates intermediate directories before the file is written.
				   target.getParentFile().mkdirs();
				   // The summary key is already complete, so an empty parent prefix is passed; one
				   // failed file aborts the whole folder with null.
				   if (retrieveFile(bucketName, objectSummary.getKey(), target, "") == null)
				   {
					   return null;
				   }
			   }
			   req.setContinuationToken(result.getNextContinuationToken());          
			} while(result.isTruncated());
			return file;
		}
		catch (Exception ex)
		{
			logger.error("ObjectStorageManager: error in folder retrieval for path: " + getS3KeyToLog(bucketName, parentPrefix, key));
			return null;
		}	
	}

	/**
	 * 
	 * Copy extracted asset contents to the provided bucket 
	 * 
	 * @param src
	 * @param bucketName
	 * @param prefix
	 * @param parentPrefix
	 * @throws Exception
	 */
	public static void putFiles(File src, String bucketName, String prefix, String parentPrefix) throws Exception
	{
		copyFiles(src, bucketName, prefix, parentPrefix);		
	}

	/**
	 * 
	 * Copy extracted asset content files from original folder to provided bucket
	 * 
	 * @param src
	 * @param bucketName
	 * @param prefix
	 * @param parentPrefix
	 * @return
	 * @throws Exception
	 */
	private static int copyFiles (File src, String bucketName, String prefix, String parentPrefix) throws Exception 
	{
		int count = 0;
        File[] fileList = src.listFiles();
        // listFiles returns null when src is not a readable directory, so nothing is uploaded.
        if (fileList == null) return count;
        
        for (File source : fileList)
        {
            if (source.isDirectory())
            {
            		// The appended slash persists for later siblings as well; copyFile adds one
            		// itself when needed.
            		if (!prefix.endsWith("/"))
            		{
					prefix += "/";
				}
            		
            		// Recurses with the directory name appended, e.g. prefix "p" and directory "d"
            		// upload d/y.txt as parentPrefix + "p/d/y.txt".
            		count += copyFiles(source, bucketName, prefix + source.getName(), parentPrefix);
            }
            else
            {
            		copyFile(source, bucketName, prefix, parentPrefix);
            		count ++;
            }
        }
        return count;
	}

	/**
	 * 
	 * Copy provided file contents to the bucket
	 * 
	 * @param file
	 * @param bucketName
	 * @param prefix
	 * @param parentPrefix
	 * @throws Exception
	 */
	private static void copyFile(File file, String bucketName, String prefix, String parentPrefix) throws Exception
	{
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		ObjectMetadata metadata = new ObjectMetadata();
		// Setting the length up front lets the client stream the file without buffering it to
		// learn its size.
		metadata.setContentLength(file.length());
		if (!prefix.endsWith("/"))
		{
			prefix += "/";
		}
		logger.debug ("ObjectStorageManager: copyFile to S3 with key: " + prefix + file.getName());
		PutObjectRequest request = new PutObjectRequest(bucketName, parentPrefix + prefix + file.getName(), bis, metadata);
		try {
			s3Client.putObject(request);
		} finally {
			// The stream is closed whether or not the upload succeeds.
			bis.close();
		}
	}

	/**
	 * 
	 * Create zip file for provided folder and copy it to the provided bucket
	 * 
	 * @param src
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 * @throws Exception
	 */
					
	private static Pair<Long, String> createZipContent(File src, String bucketName, String key, String parentPrefix) throws Exception 
	{		
        File dest  = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
	    // The zip goes to a uniquely named temp file, compressed or not according to
	    // configuration.
	    ShellUtil.zip(src, dest, ConfigProperty.compressAssets);
	    try {
	        return putZipToS3(bucketName, key, parentPrefix, dest);
	    } finally {
	        // The temp zip is deleted only after putZipToS3 has read its length and digest.
	        ShellUtil.delete(dest);
	    }
	}

	/**
	 *
	 * Copy zip to S3 bucket
	 *
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 * @param zipContent
	 * @throws Exception
	 */
	public static Pair<Long, String> putZipToS3(String bucketName, String key, String parentPrefix, File zipContent)
            throws Exception
	{
        BufferedInputStream bi  = new BufferedInputStream(new FileInputStream(zipContent));
        ObjectMetadata      omd = new ObjectMetadata();
        omd.setContentLength(zipContent.length());
        // A trailing slash is removed so the archive is stored as a plain object key.
        if ( key.endsWith("/"))
        {
        		key = key.substring(0, key.length() - 1);
        }
        logger.debug ("ObjectStorageManager: copy zip to S3 with key: " + getS3KeyToLog(bucketName, parentPrefix, key));
        PutObjectRequest pr = new PutObjectRequest(bucketName, parentPrefix+key, bi, omd);
        try {
            s3Client.putObject(pr);
        } finally {
            bi.close();
        }
		String digest = "";
        if (ConfigProperty.enableDigestForAsset)
        {
        		// The digest is computed from the local zip after upload; it stays "" when digests
        		// are disabled.
        		digest = generateDigest(zipContent.getPath());
        }
        // The length reported is that of the local zip file that was uploaded.
        Pair<Long, String> lengthDigestPair = Pair.of(zipContent.length(), digest);

        return lengthDigestPair;

	}

	/**
	 *
	 * Write a dummy test file to S3
	 *
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 */
	private static void writeTestFileToS3(String bucketName, String key, String parentPrefix) {
		// Get the byte array of the test file content
		String testContent = "This is a test file content.";
		// The fixed content's byte length is set as metadata below, which lets the upload proceed
		// without measuring the stream.
		byte[] bytes = testContent.getBytes(StandardCharsets.UTF_8);

		InputStream inputStream = new ByteArrayInputStream(bytes);

		ObjectMetadata omd = new ObjectMetadata();
		omd.setContentLength(bytes.length);
		logger.debug ("ObjectStorageManager: writeTestFileToS3: " + getS3KeyToLog(bucketName, parentPrefix, key));

		PutObjectRequest pr = new PutObjectRequest(bucketName, parentPrefix + key, inputStream, omd);
		s3Client.putObject(pr);
	}

	/**
	 *
	 * Delete a dummy test file from S3
	 *
	 * @param bucketName
	 * @param key
	 * @param parentPrefix
	 */
	private static void deleteTestFileFromS3(String bucketName, String key, String parentPrefix) {
		// Removes the probe object so a successful test leaves the bucket unchanged.
		s3Client.deleteObject( bucketName, parentPrefix + key);
	}

	/**
	 * Uploads a local zip to the primary volume only when that volume is of S3 type, returning the
	 * digest; it returns null when the volume is not S3 or the upload fails, and "" when digests
	 * are disabled.
	 */
	public String migrateToS3(Row primaryProps, File file, String fileKey) {

		try{
			boolean isS3Type = BackupManager.compareStorageVolumeEnumValue(primaryProps.getString(StorageVolumes.VOL_TYPE),
					StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
			if (isS3Type) {
				// get prefix and s3bucket
				String s3Prefix = BackupManager.getS3Prefix(primaryProps);
				String bucketName = primaryProps.getString(StorageVolumes.NAME);
				Pair<Long, String> lengthDigestPair = putZipToS3(bucketName, fileKey, s3Prefix, file);
				return lengthDigestPair.getRight();
			} else {
				logger.debug("Not migrating to S3, primary volume is not S3");
			}
		}catch (Exception ex) {
			logger.error("Error in migrating asset to S3", ex);
		}
		return null;
	}

	public static List<String> listFolders(String bucketName, String prefix) {
		// Makes a single listing call and does not follow the continuation token, so only the
		// first page of keys is returned.
		ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix);
		ListObjectsV2Result result = s3Client.listObjectsV2(req);
		List<String> resultList = new ArrayList<>();
		// Returns full object keys, including the prefix, not folder names.
		for (S3ObjectSummary obj : result.getObjectSummaries()) {
			resultList.add(obj.getKey());
		}
		return resultList;
	}

	public static VersionListing listObjectVersions(String bucketName, String prefix) {
		ListVersionsRequest req = new ListVersionsRequest().withBucketName(bucketName).withPrefix(prefix);
		// One listing call returns versions and delete markers under the prefix; further pages are
		// not requested.
		VersionListing result = s3Client.listVersions(req);
		return result;
	}

	public static void restoreDeletedObject(String bucketName, String key, String version) {
		// Permanently removes the given version; when that version is a delete marker, the
		// previous version becomes current again.
		s3Client.deleteVersion(bucketName, key, version);
	}

	public static void putFileInS3(File file, String bucketName, String fileKey, String parentPrefix) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(file.length());
		logger.debug ("ObjectStorageManager: copyFile to S3 with key: " + fileKey + file.getName());
		// Unlike copyFile, the key is parentPrefix + fileKey alone; the file name is not appended
		// and no slash is added.
		PutObjectRequest request = new PutObjectRequest(bucketName, parentPrefix + fileKey, bis, metadata);
		try {
			s3Client.putObject(request);
		} finally {
			bis.close();
		}
	}

	public static String generatePreSignedUrl(String bucketName, String objectKey, HttpMethod method, long timeoutMinutes) throws Exception{

		java.util.Date expiration = new java.util.Date();
		long expTimeMillis = Instant.now().toEpochMilli();
		// Expiry is now plus the timeout in milliseconds, e.g. 15 minutes adds 900,000 ms.
		expTimeMillis += (60 * 1000L) * timeoutMinutes;
		expiration.setTime(expTimeMillis);

		// Generate the pre-signed URL.
		GeneratePresignedUrlRequest generatePresignedUrlRequest =
				new GeneratePresignedUrlRequest(bucketName, objectKey)
						.withMethod(method)
						.withExpiration(expiration);
		// Signing happens locally with the client's credentials; the URL works only for the given
		// method until it expires.
		URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);

		return url.toString();
	}
	
	private static String getS3KeyToLog(String bucketName, String parentPrefix, String prefix)
    {
    		// Inserts a slash between the parent prefix and the key for readability, so the logged
    		// path can differ from the real object key.
    		return " " + bucketName + "/" + parentPrefix + "/" + prefix;
    }
	

	/** Removes a file fetched into the S3 temp folder; files elsewhere are left alone. */
	public static void cleanupS3TempFile(File file) {
		// Comparing absolute paths limits deletion to entries inside the configured temp folder;
		// null is ignored.
		if (file != null && file.getAbsolutePath().startsWith(new File(ConfigProperty.s3TempPath).getAbsolutePath())) {
			ShellUtil.delete(file);
		}
	}
}
