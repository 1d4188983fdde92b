/*
 * Downloads recording content from a remote recording service, checks it against a SHA-256 digest,
 * and moves it into a recording's content asset. processCASRecording downloads into a
 * per-recording temp folder, unpacking zip archives, on the caller's thread. It then queues an
 * instance on a shared fixed pool whose run copies the files into the input asset's webrtc folder,
 * dispatches build-input, updates duration and size, and reports completion over the event queue.
 * A second overload queues a job with no download folder, which only installs and builds the input
 * asset. The edit and replace flows write a new version under a numbered subfolder of the asset
 * path before dispatching the archive action, and a timestamp in an ACL field acts as a processing
 * lock.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.RecCaption;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance is one queued job, and the constructor used decides which of the two run paths it
 * takes. Instances share only the static executor and lastPurgeTime.
 */
public class CASRecordingProcessor implements Runnable {
	
	static final Logger logger = LogManager.getLogger(CASRecordingProcessor.class);
	/**
	 * When true, a successful build also logs the whole output folder tree next to the input asset
	 * folder.
	 */
	private static final boolean DEBUG_ASSET_COPY = true;
	
	/**
	 * Target name used when the download is not a zip archive, and for the uploaded file in the
	 * replace flow.
	 */
	private static final String RECORDING_NAME = "recording.mp4";
	
	/**
	 * One pool, sized from configuration, serves every queued job; its threads are named
	 * cas-recording-0, cas-recording-1 and so on.
	 */
	private static final ExecutorService executor = 
			Executors.newFixedThreadPool(ConfigProperty.webRTCRecordingProcessingThreadPoolSize, 
					new ThreadFactoryBuilder().setNameFormat("cas-recording-%d").build());
	
	/**
	 * shutdownNow interrupts running jobs and drops queued ones, and any later submit is rejected
	 * with RejectedExecutionException.
	 */
	public static void shutdown() {
		executor.shutdownNow();
	}
	
	/**
	 * Tells the channel that the job identified by recordingJobId is still alive. It is sent after
	 * a verified download, at the start of processing, and again after a purge pass, which can
	 * take a while.
	 */
	private static void sendRecordingJobHeartbeat(String channelTicket, String recordingJobId, String accountId) {
		Map<String,String> obj = new HashMap<String,String>();
		obj.put("recordingJobId", recordingJobId);
		obj.put("accountId", accountId);
		CASEventQueue.sendEstablishedChannelEvent(channelTicket, "recordingJobHeartbeat", obj);		
	}
	
	private static void sendRecordingJobComplete(String channelTicket, Map<String,String> properties) {
		CASEventQueue.sendEstablishedChannelEvent(channelTicket, "recordingJobComplete", properties);
	}
	
	/**
	 * Every per-recording temp folder is created inside this folder, and the hourly purge scans
	 * only this folder.
	 */
	private static File getParentFolder() {
		return new File(ConfigProperty.webRTCTempFileFolder,"webRTCRecordings");
	}
	
	

	/**
	 * Resolves the folder that holds a given version: the output asset's physical path under the
	 * content path when version equals the original version, otherwise a subfolder named after
	 * version, which must already exist. For example, with an original version of 1, version "1"
	 * gives the asset folder itself and "3" gives its subfolder 3.
	 */
	public static File getTargetRecordingFolderWithVersion(Context ctx, Id recordingScoId, String version) throws Exception{
		
		Row scoAsset = ScoManager.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
		Row asset = ctx.fetch( new Asset( scoAsset.getId(Asset.ID) ) );
		String recordingFolderPath = ConfigProperty.contentPath + asset.getString( Asset.PHYSICAL_PATH );
		File recordingFolder = new File(recordingFolderPath);
		
		// Used when the ACL field is missing (NoData) or holds null.
		Long originalVersion = 1L;
		try {
			Row row = ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
			originalVersion = (row.isNull("value")) ? 1L : row.getLong("value");
		} catch(StatusException.NoData e) {
			logger.info("Original Recording Version does not exists");
		}
		
		File targetFolder = recordingFolder;
		// The comparison is on strings, so the version text must match the number's decimal form
		// exactly; "01" does not match 1.
		if(!originalVersion.toString().equals(version)) {
			targetFolder = new File(recordingFolder, version);
			if(!targetFolder.exists()) {
				throw new Exception("Recording folder does not exists "+targetFolder);
			}
		}
				
		return targetFolder;
	}
	
	
	/**
	 * Streams the response body into video.vtt in targetFolder, replacing any existing file,
	 * through a stream that checks the SHA-256 digest. On any failure the partial file is removed
	 * and the error is rethrown to the caller.
	 */
	public static void downloadVTTFile(String downloadUrl, String sha256Digest, File targetFolder) throws Exception {
		CloseableHttpClient httpClient = CASEventSenderThreadPool.getInstance().httpClient;
		HttpGet get = new HttpGet(downloadUrl);
		
		
		File vttFile = new File(targetFolder, "video.vtt");
		 
		try (CloseableHttpResponse response = httpClient.execute(get)) {
			byte buf[] = new byte[4096];
			int n;
			
			try (SHA256DigestValidatingInputStream validatingStream = new SHA256DigestValidatingInputStream(response.getEntity().getContent(), sha256Digest)) {
				// bytes are copied as-is so multi-byte characters are not split at buffer boundaries
				try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(vttFile.toPath()))) {
					n = 0;
					while ((n = validatingStream.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
				// The digest is checked only after the whole body is on disk, so a mismatch
				// surfaces with the file already written, which is why the catch below deletes it.
				validatingStream.finish();
				validatingStream.validate();
				// Passing false for ownerOnly grants read and write to all users, not just the
				// file's owner.
				vttFile.setReadable(true, false);
				vttFile.setWritable(true, false);
				logger.info("VTT file successfully validated and stored in folder: " + targetFolder);
		    } catch(Throwable e) {
		    	logger.error("Error downloading VTT file, cleaning up folder: " + targetFolder, e);
		    	FileUtil.deleteRecursiveFileOrFolder(vttFile, 25);
		    	throw e;
		    }
		}
	}
	
	/**
	 * Downloads into thisFolder and sends a heartbeat once the digest has been validated. A folder
	 * younger than 30 minutes is taken to belong to another download and stops the call; an older
	 * one is deleted as stale. For example, a folder modified 10 minutes ago throws, and one
	 * modified 45 minutes ago is removed and the download proceeds.
	 */
	public static void downloadRecording(String url, String sha256Digest, Id recordingScoId, String channelTicket,
											String recordingJobId, String duration, String byteCount, File thisFolder, File parentFolder, Id accountId) throws Exception {
		
		if(thisFolder.exists()) {
			// Integer division floors the age, so a folder 29.9 minutes old counts as 29 and is
			// still refused.
			long ageInMinutes = (System.currentTimeMillis() - thisFolder.lastModified()) / TimeUnit.MINUTES.toMillis(1);
			if(ageInMinutes < 30) {
				throw new Exception("we have a version of this folder created " + new Date(thisFolder.lastModified()) + ", cowardly refusing to continue");
			}
			logger.info("deleting stale folder: " + thisFolder);
			FileUtil.deleteRecursiveFileOrFolder(thisFolder, 25);
			
		}
		// mkdir creates only the last level; callers create the parent folder beforehand.
		thisFolder.mkdir();
		CloseableHttpClient httpClient = CASEventSenderThreadPool.getInstance().httpClient;
		
		HttpGet get = new HttpGet(url);
		// The response is closed in the finally block, so it is released on success, on a digest
		// failure and on an I/O failure alike.
		CloseableHttpResponse response = httpClient.execute(get);

		byte buf[] = new byte[4096];;
		try (SHA256DigestValidatingInputStream validatingStream = new SHA256DigestValidatingInputStream(response.getEntity().getContent(), sha256Digest)) {
		
			// Only the URL path counts, not its query. A path ending in /x/rec.ZIP yields rec.ZIP,
			// and because the suffix test ignores case it is unpacked as an archive.
			String fileName = Paths.get(new URI(url).getPath()).getFileName().toString();
			
			if(fileName.toLowerCase().endsWith(".zip")) {
				// The archive is read through the validating stream, so the digest covers the
				// archive bytes as they are consumed.
				try (ZipInputStream zis = new ZipInputStream(validatingStream)) {
					ZipEntry entry = null;
					int n;
					
				    while ((entry = zis.getNextEntry()) != null) {
				        String name = entry.getName();
				        File file = new File(thisFolder, name);
				        // reject entries that would be written outside the target folder
				        if(!file.getCanonicalPath().startsWith(thisFolder.getCanonicalPath() + File.separator)) {
				        	// The separator appended to the prefix means that a sibling such as
				        	// temp/1234x is not accepted as lying inside temp/1234.
				        	throw new Exception("zip entry outside of target folder: " + name);
				        }
				        if(entry.isDirectory()) {
				        	// mkdirs returns false when the directory already exists, so an
				        	// archive that lists the same directory twice aborts the download.
				        	if(!file.mkdirs()) {
				        		throw new Exception("could not create directory: " + file);
				        	}
				        	continue;
				        }
				        // Archives that list files without separate directory entries get their
				        // parent folders created here.
				        File p = file.getParentFile();
				        if(!p.exists()) {
				        	if(!p.mkdirs()) {
				        		throw new Exception("could not create directory: " + p);
				        	}
				        }
				        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
				            n = 0;
				            // ZipInputStream.read returns -1 at the end of the current entry, so
				            // each file receives only its own entry's bytes.
				            while ((n = zis.read(buf)) > 0) {
				            	bos.write(buf, 0, n);
				            }
				        }
				    }
				}
			} else {
				File file = new File(thisFolder, RECORDING_NAME);
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
					int n = 0;
					while ((n = validatingStream.read(buf)) > 0) {
						bos.write(buf, 0, n);
					}
				}	
			}
			// Validation runs only after the whole body has been read, and the heartbeat is sent
			// only if it passes.
			validatingStream.finish();
			validatingStream.validate();
			logger.info("file successfuly validated, and stored in folder: " + thisFolder);
			String accId = String.valueOf(accountId.getDatabaseId());
			sendRecordingJobHeartbeat(channelTicket, recordingJobId, accId);
		} catch (Throwable e) {
			logger.error("error, deleting folder" + thisFolder, e);
			FileUtil.deleteRecursiveFileOrFolder(thisFolder, 25);
			throw e;
		} finally {
			response.close();
		}
	}
	
	/**
	 * The download runs on the caller's thread so that download and digest errors reach the
	 * caller, and only then is integration queued. The folder is named after the SCO's database
	 * id, so two jobs for the same recording would share it; the age check in downloadRecording
	 * refuses the second one.
	 */
	public static void processCASRecording(String url, String sha256Digest, Id recordingScoId, String channelTicket, String recordingJobId, String duration, String byteCount, String lastRecInstance,
			Id accountId) 
	throws Exception 
	{
		logger.info("processing CAS recording, url: " + url + ", digest: " + sha256Digest + ", recordingScoId: " + recordingScoId + ", job id: " + recordingJobId);
		
		File parentFolder = getParentFolder();
		
		if(!parentFolder.exists()) {
			parentFolder.mkdirs();
		}
		
		File thisFolder = new File(parentFolder, Long.toString(recordingScoId.getDatabaseId()));
		
		downloadRecording(url, sha256Digest, recordingScoId, channelTicket, recordingJobId, duration, byteCount, thisFolder, parentFolder, accountId);
		executor.submit(new CASRecordingProcessor(thisFolder, recordingScoId, channelTicket, recordingJobId, duration, byteCount, lastRecInstance, accountId));
	}

	/**
	 * Reports success only when the DAL call affects at least one row. The expiry passed along is
	 * currentTs minus the configured minutes; with 15, that is currentTs minus 900000 ms. Any
	 * exception is logged and treated as lock not acquired.
	 */
	public static boolean tryAcquireRecordingProcessLock(Context ctx, Id scoId, Long currentTs) {
		Long expiryTs =  currentTs - TimeUnit.MINUTES.toMillis(ConfigProperty.editRecordingRequestExpiryDuration);
		try {
			return ACLDAL.tryAcquireRecordingProcessLock(ctx, scoId, currentTs, expiryTs) > 0;
		} catch (Exception e) {
			logger.error("Exception while trying to acquire recording process lock with message ", e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes the lock field only when its stored timestamp equals ts, so a caller cannot remove a
	 * lock taken with a different timestamp. A missing field returns false, and a null value reads
	 * as 0, which matches only a ts of 0.
	 */
	public static boolean tryToReleaseRecordingScoLock(Context ctx, Id scoId, Long ts) throws Exception{
		Long processTs = 0L;
		try {
			Row row = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_PROCESS_TS);
			processTs = (row.isNull("value"))  ? 0L : row.getLong("value");
		} catch(StatusException.NoData e) {
			return false;
		}
		if(processTs.equals(ts)) {
			AclField recordingProcess = new AclField();
			recordingProcess.set(AclField.ID, scoId);
			recordingProcess.set(AclField.FIELD_ID, FieldName.AF_RECORDING_PROCESS_TS);
			ctx.delete(recordingProcess);
			return true;
		}
		return false;
	}

	/**
	 * For a recording not delivered by the service, copies the uploaded file named by the tempfile
	 * parameter to version/webrtc/recording.mp4 under the asset path and deletes the upload. In
	 * every case it then dispatches sco-archive-replace, adding the output asset's byte count for
	 * WebRTC recordings.
	 */
	public static void processCASReplaceRecording(Context ctx, ActionRequest req, Id recordingScoId, boolean isCASDeliveredRecording, Long version, String duration, ActionRequest scoReplaceReq, ActionResponse scoReplaceRes) throws Exception{
		logger.info("processing CAS Replace recording, recordingScoId: " + recordingScoId.getDatabaseId() + ", version: " + version);
		ScoManager.checkAndInstallAssetOnNode(ctx, recordingScoId);
		if(!isCASDeliveredRecording) {
			
			if(!req.contains("tempfile") || (req.getString("tempfile") == null)) {
				throw new Exception("Can not replace recording as tempfile param is missing from request.");
			}
			File tempfile = new File(req.getString("tempfile"));
			if(!tempfile.exists()) {
				throw new Exception("Not able to find the file uploaded by user.");
			}

			Row scoAsset = ScoManager.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
			Row asset = ctx.fetch( new Asset( scoAsset.getId(Asset.ID) ) );
			String recordingPath = ConfigProperty.contentPath + asset.getString( Asset.PHYSICAL_PATH );
			// Only the immediately preceding version folder is removed; for version 4 that is
			// folder 3.
			File prevEditPath = new File(recordingPath, String.valueOf(version - 1));
			if(prevEditPath.exists()) {
				logger.info("prevEditPath path exists, deleting it: " + prevEditPath);
				FileUtil.deleteRecursiveFileOrFolder(prevEditPath,25);
			}
			String editPathStr = recordingPath + version.toString() + "/";
			File editPath = new File(editPathStr, "webrtc");
			if(editPath.exists()) {
				logger.info("editPath path exists, deleting it: " + editPath);
				FileUtil.deleteRecursiveFileOrFolder(editPath,25);
			}
			// mkdirs creates both the version folder and its webrtc child in one call.
			if(!editPath.mkdirs()) {
				throw new Exception("could not create dir: " + editPath + ", asset path is " + recordingPath + ", exists: " + new File(recordingPath).exists());
			}
			logger.info("temp file: " + tempfile);
			logTree("tempfile: ", tempfile);
			logger.info("input at start " + recordingPath);
			logTree("input: ", new File(recordingPath));
			logger.info("copying files:");
			File destFile = new File(editPath, RECORDING_NAME);
			// The copy comes before the delete, and copyFile throws on failure, so a failed copy
			// leaves the upload in place.
			FileUtils.copyFile(tempfile, destFile);
			tempfile.delete();
		}
		Row scoRow = ctx.fetch(new Sco(recordingScoId));
		boolean isWebRTCRecording = ConnectApplicationServerDAL.isWebRTCEnabledForSco(ctx, scoRow);
		if(isWebRTCRecording) {
			// The byte count is read from the output asset before the replace action runs, so it
			// describes the recording as it was before the replace.
			Row originalScoAsset = ScoManager.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
			Row originalAsset = ctx.fetch( new Asset( originalScoAsset.getId(Asset.ID) ) );
			String originalByteCount = originalAsset.getString(Asset.BYTE_COUNT);
			scoReplaceReq.set("originalByteCount", originalByteCount);
			scoReplaceReq.set("isWebRTCRecording", true);
		}
		ctx.dispatch("sco-archive-replace", scoReplaceReq, scoReplaceRes);
	}

	/**
	 * Installs the asset unless it can be ignored, downloads and copies new content into a version
	 * folder when a URL is given for content not delivered by the service, then updates the
	 * caption version and dispatches sco-archive-edit. The completion event is sent only for
	 * content not delivered by the service.
	 */
	public static void processCASEditRecording(Context ctx, String url, Optional<String> sha256Digest, Id recordingScoId, Long version, String channelTicket,
			String recordingJobId, String duration, String byteCount, ActionRequest scoEditReq, ActionResponse scoEditRes, Boolean isCASDeliveredRecording, Boolean isCaptioningPresent, String lastRecInstance) 
	throws Exception 
	{
		logger.info("processing CAS recording, url: " + url + ", digest: " + sha256Digest + ", recordingScoId: " + recordingScoId.getDatabaseId() + ", job id: " + recordingJobId + ", version: " + version);

		// Short-circuit evaluation means DataManager is consulted only for delivered recordings
		// without captioning.
		boolean isAssetIgnorableForRecording = isCASDeliveredRecording && !isCaptioningPresent && DataManager.isRecordingAssetStateIgnorable(ctx, recordingScoId);
		scoEditReq.set("can-ignore-asset", isAssetIgnorableForRecording);
		if(!isAssetIgnorableForRecording) {
			logger.info("recording-editor: Check And Install Asset on the current Node.");
			ScoManager.checkAndInstallAssetOnNode(ctx, recordingScoId);
			if(!url.isEmpty() && !isCASDeliveredRecording) {
				File parentFolder = getParentFolder();
				
				if(!parentFolder.exists()) {
					parentFolder.mkdirs();
				}
				
				File thisFolder = new File(parentFolder, Long.toString(recordingScoId.getDatabaseId()));
				
				downloadRecording(url, sha256Digest.get(), recordingScoId, channelTicket, recordingJobId, duration, byteCount, thisFolder, parentFolder, ctx.getAccount());
				// downloadRecording deletes the folder on failure and rethrows, so this check
				// catches a folder that is missing even though no exception was raised.
				if(!thisFolder.exists()) {
					throw new Exception("not able to download recording/caption content from hcr.");
				}
				Row scoAsset = ScoManager.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
				Row asset = ctx.fetch( new Asset( scoAsset.getId(Asset.ID) ) );
				String recordingPath = ConfigProperty.contentPath + asset.getString( Asset.PHYSICAL_PATH );
				File prevEditPath = new File(recordingPath, String.valueOf(version - 1));
				if(prevEditPath.exists()) {
					logger.info("prevEditPath path exists, deleting it: " + prevEditPath);
					FileUtil.deleteRecursiveFileOrFolder(prevEditPath,25);
				}
				File editPath = new File(recordingPath, version.toString());
				if(editPath.exists()) {
					logger.info("editPath path exists, deleting it: " + editPath);
					FileUtil.deleteRecursiveFileOrFolder(editPath,25);
				}
				// mkdir, unlike mkdirs, requires the asset folder itself to exist already.
				if(!editPath.mkdir()) {
					throw new Exception("could not create dir: " + editPath + ", asset path is " + recordingPath + ", exists: " + new File(recordingPath).exists());
				}
				logger.info("temp dir: " + thisFolder);
				logTree("temp: ", thisFolder);
				logger.info("input at start " + recordingPath);
				logTree("input: ", new File(recordingPath));
				logger.info("copying files:");
						
				// Only top-level entries are iterated: files are copied one by one and subfolders
				// are copied recursively with their contents.
				for(File f: thisFolder.listFiles()) {
					File destFile = new File(editPath, f.getName());
					
					if(f.isFile()) {	
						logger.info("   file " + f.getName() +" -> " +  destFile);
						FileUtils.copyFile(f, destFile);
					} else {
						logger.info("   directory " + f.getName() +" -> " +  destFile);
						FileUtils.copyDirectory(f, destFile);
					}
				}
				// The temp folder is removed only after every copy succeeds; otherwise it stays
				// until the hourly purge or a later download's age check removes it.
				FileUtil.deleteRecursiveFileOrFolder(thisFolder,25);
			}
		}
		
		try {
			// A missing field or any other error lands in the empty catch. For example, with
			// captions present and version 5, the caption row's VERSION becomes 5.
			boolean isRecordingCaptionExists = ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_CAPTIONS_EXISTS).getBoolean(AclField.VALUE);
			if(isRecordingCaptionExists) {
				RecCaption captionDetails = new RecCaption(recordingScoId);
				captionDetails.set(RecCaption.VERSION, version.longValue());
				ctx.update(captionDetails);
			}
		} catch(Exception e){
			// caption version update is optional; failures are ignored
		}
		
		Row scoRow = ctx.fetch(new Sco(recordingScoId));
		boolean isWebRTCRecording = ConnectApplicationServerDAL.isWebRTCEnabledForSco(ctx, scoRow);
		if(isWebRTCRecording) {
			Row originalScoAsset = ScoManager.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
			Row originalAsset = ctx.fetch( new Asset( originalScoAsset.getId(Asset.ID) ) );
			String originalByteCount = originalAsset.getString(Asset.BYTE_COUNT);
			scoEditReq.set("originalByteCount", originalByteCount);
			scoEditReq.set("isWebRTCRecording", true);
		}
		ctx.dispatch("sco-archive-edit", scoEditReq, scoEditRes);
		if(!isCASDeliveredRecording) {
			// Since this branch runs only when the flag is false, the event always carries false.
			CASEventQueue.sendRecordingEditJobComplete(ctx.getZone(), ctx.getAccount().getDatabaseId(), recordingScoId.getDatabaseId(), lastRecInstance, isCASDeliveredRecording);
		}
	}

	/**
	 * Queues a job with no temp folder, channel ticket or job id, so that job sends neither
	 * heartbeats nor a completion event.
	 */
	public static void processCASRecording(Id recordingScoId, String recordingDuration, String byteCount, Id accountId) 
	throws Exception 
	{
		executor.submit(new CASRecordingProcessor(recordingScoId, recordingDuration, byteCount, accountId)); 	
	}
	
	
	/**
	 * Starts at 0, so the first job after startup always attempts a purge.
	 */
	private static AtomicLong lastPurgeTime = new AtomicLong(0);
	private static final long CHECK_FOR_FILES_TO_PURGE_EVERY_HOURS = 1;
	
	/**
	 * Runs at most one purge pass per hour across all threads: the compare-and-set lets only one
	 * thread claim a given lastPurge value. For example, a last purge 90 minutes ago floors to 1
	 * hour and qualifies, while one 50 minutes ago floors to 0 and does not. Folders older than
	 * the configured hours are deleted, and each deletion failure is logged without stopping the
	 * loop. Returns true only for the thread that ran the pass.
	 */
	private static boolean conditionallyDeleteExpiredRecordings() throws Exception {
		long lastPurge = lastPurgeTime.get();
		if((System.currentTimeMillis()-lastPurge)/TimeUnit.HOURS.toMillis(1) >= CHECK_FOR_FILES_TO_PURGE_EVERY_HOURS) {
			if(lastPurgeTime.compareAndSet(lastPurge, System.currentTimeMillis())) {
				logger.info("purging recording temporary folder of directories older than " + ConfigProperty.webRTCRecordingFolderPurgeFoldersAfterHours + " hours");
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(getParentFolder().toPath())) {
				for(Path path: stream) {
					File dir = path.toFile();
					if((System.currentTimeMillis()-dir.lastModified())/TimeUnit.HOURS.toMillis(1) 
							>= ConfigProperty.webRTCRecordingFolderPurgeFoldersAfterHours) 
					{
						logger.info("purging folder " + dir +", last modified " + new Date(dir.lastModified()));
						try {
							FileUtil.deleteRecursiveFileOrFolder(dir, 25);
						} catch(Throwable e) {
							logger.error("exception deleting folder: " + dir, e);
						}
					}
				}
				}
				return true;
			}
		}
		return false;
	}
	
	private final File folder;
	private final Id recordingScoId;
	private final String channelTicket;
	private final String recordingJobId;
	/**
	 * Not final; each constructor sets it, and run uses it to choose the processing path.
	 */
	private boolean CDNHostingRecording ;
	private final String recordingDuration;
	private final String recordingSize;
	private final String lastRecInstance;
	private final Id accountId;

	/**
	 * Used after a verified download; folder is the temp folder whose contents recordingProcessor
	 * copies and then deletes.
	 */
	private CASRecordingProcessor(File folder, Id recordingScoId, String channelTicket, String recordingJobId, String duration, String byteCount, String lastRecInstance, Id accountId)  {
		
		this.folder = folder;
		this.recordingScoId = recordingScoId;
		this.channelTicket = channelTicket;
		this.recordingJobId = recordingJobId;
		this.CDNHostingRecording = false;
		this.recordingDuration = duration;
		this.recordingSize = byteCount;
		this.lastRecInstance = lastRecInstance;
		this.accountId = accountId;
	}

	private CASRecordingProcessor(Id recordingScoId, String recordingDuration, String byteCount, Id accountId){
		
		this.CDNHostingRecording = true;
		this.recordingScoId = recordingScoId;
		this.recordingJobId = null;
		this.folder = null;
		this.channelTicket = null;
		this.recordingDuration = recordingDuration;
		this.recordingSize = byteCount;
		this.lastRecInstance = null;
		this.accountId = accountId;
	}
	
	private void sendCASHeartbeat() throws Exception {
		String accId = String.valueOf(accountId.getDatabaseId());
		sendRecordingJobHeartbeat(channelTicket, recordingJobId, accId);
	}	
	
	private void notifyCASJobIsComplete(Map<String,String> properties) {
		sendRecordingJobComplete(channelTicket, properties);
	}
	
	/**
	 * Walks the tree recursively, appending each directory's name to the prefix. For example,
	 * logTree("temp: ", folder 12 containing a.mp4) logs "temp: /12/a.mp4".
	 */
	private static void logTree(String root, File file) {
		if(file.isFile()) {
			logger.info(root + "/" + file.getName());
		} else {
			for(File f: file.listFiles()) {
				logTree(root + "/" + file.getName(), f);
			}
		}
	}
	
	@Override
	public void run() {
		if(this.CDNHostingRecording) {
			assetRecordingProcessor();
		} else {
			recordingProcessor();
		}
	}
	
	/**
	 * Installs and builds the input asset without copying any files. If any step fails, duration
	 * and size are still attempted; errors are only logged, and no completion event is sent.
	 */
	private void assetRecordingProcessor(){
		Context ctx = new Context("cms-recording-ready");
		try {
			logger.info("integrating webRTC recording = " + recordingScoId.getDatabaseId());
			ScoAsset scoAsset = null;
			scoAsset = new ScoAsset( recordingScoId );
			long version = ScoManager.getMaxVersion( ctx, recordingScoId );
			scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
			scoAsset.set(ScoAsset.VERSION, version);
			Asset inputAsset = null;
			Row inputAssetInfo = ctx.fetch(scoAsset);
			inputAsset = new Asset(ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
			ActionRequest installReq = new ActionRequest(inputAsset, ctx);
			logger.info("installing input asset ");
			ctx.dispatch("asset-install", installReq, new ActionResponse());
			logger.info("Create metadata and output folder for webrtcRecording.");
			ActionResponse resp = new ActionResponse();
			ActionRequest req = new ActionRequest( new HashMap<String, Object>(), ctx);
			req.set(Sco.ID, recordingScoId);
			req.set("isWebRTCRecording", true);
			req.set("process-captioning-xml-files", true);
			logger.info("building integrated recording");
			ctx.dispatch("build-input", req, resp);
			// Runs the actions queued by the dispatches before duration and size are written.
			ctx.runQueuedActions();
			updateRecordingDurationAndSize(ctx);
		} catch(Exception e) {
			try {
				updateRecordingDurationAndSize(ctx);
			} catch(Exception ex) {
				logger.error("Error in updating the duration and size of recording when asset install failed : "+ ex.getMessage());
			}
			logger.error("Error in asset Processing recording : " + e.getMessage());
		} finally 
		{ 
			try {
				ctx.close();
			}catch(Exception e) {
				logger.error("Error in closing context : " + e.getMessage());
			}
		}
	}

	/**
	 * A NumberFormatException from the duration update is reported as an invalid format on
	 * "duration". A size of "-1" is only logged; a size of "abc", or null, fails parseLong and is
	 * reported as an invalid format on "byte_count".
	 */
	public void updateRecordingDurationAndSize(Context ctx) throws Exception {
		try {
			ConnectApplicationServerDAL.updateRecordingDuration(ctx, recordingScoId, recordingDuration);
		} catch(NumberFormatException ex) {
			throw new StatusException.Invalid.Format("duration", 1);
		}
		try {
			if(Long.parseLong(recordingSize) == -1) {
				logger.info("Edited Recording Size ignored.");
			} else {
				ConnectApplicationServerDAL.updateRecordingSize(ctx, recordingScoId, recordingSize);
			}
		} catch(NumberFormatException ex) {
			throw new StatusException.Invalid.Format("byte_count", 1);
		}
	}
	/**
	 * Sends heartbeats, purges old temp folders, installs the input asset, replaces its webrtc
	 * folder with the downloaded files, builds, updates duration and size, clears the pending
	 * status and sends the completion event. Errors are only logged, and the temp folder is
	 * deleted whatever the outcome.
	 */
	private void recordingProcessor() {
		try {
			logger.info("starting processing of folder: " + folder);
			this.sendCASHeartbeat();
			if(conditionallyDeleteExpiredRecordings()) {
				this.sendCASHeartbeat();
			}
			//
			// now process the webrtc recording
			//
			Context ctx = new Context("cms-recording-ready");
			try {
				logger.info("integrating webRTC recording " + recordingScoId.getDatabaseId());
				ScoAsset scoAsset = null;
				scoAsset = new ScoAsset( recordingScoId );
				long version = ScoManager.getMaxVersion( ctx, recordingScoId );
				scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
				scoAsset.set(ScoAsset.VERSION, version);
				Asset inputAsset = null;
				Row inputAssetInfo = ctx.fetch(scoAsset);
				inputAsset = new Asset(ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
				ActionRequest installReq = new ActionRequest(inputAsset, ctx);
				logger.info("installing input asset ");
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				String recordingPath = ConfigProperty.contentPath + inputAsset.getString( Asset.PHYSICAL_PATH );
				
				File webRTCPath = new File(recordingPath, "webrtc");
				// Clearing the folder first keeps files from an earlier attempt from mixing with
				// the new ones.
				if(webRTCPath.exists()) {
					logger.info("webRTC path exists, deleting it: " + webRTCPath);
					FileUtil.deleteRecursiveFileOrFolder(webRTCPath,25);
				}
				
				if(!webRTCPath.mkdir()) {
					throw new Exception("could not create dir: " + webRTCPath + ", asset path is " + recordingPath + ", exists: " + new File(recordingPath).exists());
				}
				logger.info("temp dir: " + folder);
				logTree("temp: ", folder);
				logger.info("input at start " + recordingPath);
				logTree("input: ", new File(recordingPath));
				logger.info("copying files:");
						
				for(File f: folder.listFiles()) {
					File destFile = new File(webRTCPath, f.getName());
					
					if(f.isFile()) {	
						logger.info("   file " + f.getName() +" -> " +  destFile);
						FileUtils.copyFile(f, destFile);
					} else {
						logger.info("   directory " + f.getName() +" -> " +  destFile);
						FileUtils.copyDirectory(f, destFile);
					}
				}
				
				ActionResponse resp = new ActionResponse();
				ActionRequest req = new ActionRequest( new HashMap<String, Object>(), ctx);
				req.set(Sco.ID, recordingScoId);
				logger.info("building integrated recording");
				req.set("process-captioning-xml-files", true);
				req.set("isWebRTCRecording", true);
				ctx.dispatch("build-input", req, resp);
				ctx.runQueuedActions();
				updateRecordingDurationAndSize(ctx);

				if(DEBUG_ASSET_COPY) {
					// The output folder is looked up as a sibling of the input asset folder.
					File output = new File(new File(recordingPath).getParentFile(), "output");
					logger.info("output after copy " + output);
					logTree("output: ", output);	
				}
				// The pending status is cleared only after the build and the duration and size
				// update have all succeeded.
				ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
				logger.info("and build complete");
			}
			finally {
				ctx.close();
			}
			
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("recordingScoId", Long.toString(recordingScoId.getDatabaseId()));
			properties.put("lastRecInstance", lastRecInstance);
			properties.put("accountId", String.valueOf(ctx.getAccount().getDatabaseId()));
			this.notifyCASJobIsComplete(properties);
			logger.info("processing complete");
		} catch(Throwable e) {
			logger.error("error in recording processor", e);
		} finally {
			try {
				// Because the folder is removed even after a failure, reprocessing a recording
				// requires a fresh download.
				FileUtil.deleteRecursiveFileOrFolder(folder, 25);
			} catch(Throwable e1) {
				logger.error("ignoring error deleting folder " + folder,e1);
			}
		}

	}
}
