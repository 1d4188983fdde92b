/*
 * Keeps two local HTML client directories, one for WebRTC and one for LiveKit, in step with zip
 * packages published at configured URLs, and keeps a history file for each. startup creates the
 * shared daemon timer and a thread that runs one immediate check, then schedules repeating checks
 * aligned to the interval. Each check calls downloadAndInstallUpdatedWebRTCClient once per client.
 * That method compares a published base64 digest with a stored copy, extracts the zip to a temp
 * folder, swaps it into place and records the remote digest, a locally computed directory digest
 * and a history entry. shutdown clears the shared isRunning flag and wakes any install waiting on
 * the timer's monitor.
 */
package com.adobe.connect.webrtc;

import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages download/caching of the WebRTC and LiveKit clients (HTML client).
 * A zip of the latest client is downloaded at a configurable interval when
 * its published digest changes.
 * 
 * On/off switches are in ConfigProperty.enableWebRTCFeatures
 *
 */
public class WebRTCClientSynchronizer {
    private static final Logger logger = LogManager.getLogger(WebRTCClientSynchronizer.class);
    /**
     * Second within the current minute that timer-driven installs wait for before swapping
     * directories. A check starting at 10:45:02 gets a deadline of 10:45:55, so its swap happens
     * up to about 53 seconds later. If the work runs past :55, the wait is not positive and no
     * wait occurs.
     */
    private static final int WALL_CLOCK_SECONDS = 55;


    /**
     * These bound connection setup and leasing a connection from the pool. The read timeout stays
     * at the client default.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int REQUEST_TIMEOUT_MS = 10000;

    /**
     * Relative to the process working directory. The work/ files hold the last published digest
     * and the digest computed over the installed directory. The common/ entries are the installed
     * client and its history file.
     */
    private static final String SHA_256_DIGEST_PATH = "work/webrtc.client.digest.sha256";
    private static final String LOCAL_SHA_256_DIGEST_PATH = "work/webrtc.client.local.digest.sha256";
    private static final String WEBRTC_CLIENT_PATH = "common/webrtchtml";
    private static final String WEBRTC_CLIENT_TEMP_PATH = "work/webrtcclient.temp";
    private static final String WEBRTC_STATUS_FILE = "common/webrtc-client-version.txt";

    /**
     * The same layout with separate files, so the LiveKit client's digests, temp folder and
     * history are tracked apart from the WebRTC client's.
     */
    private static final String LK_SHA_256_DIGEST_PATH = "work/lkwebrtc.client.digest.sha256";
    private static final String LK_LOCAL_SHA_256_DIGEST_PATH = "work/lkwebrtc.client.local.digest.sha256";
    private static final String LK_WEBRTC_CLIENT_PATH = "common/livekithtml";
    private static final String LK_WEBRTC_CLIENT_TEMP_PATH = "work/lkwebrtcclient.temp";
    private static final String LK_WEBRTC_STATUS_FILE = "common/lkwebrtc-client-version.txt";

    /**
     * Non-null only between startup and shutdown, both synchronized on the class. Besides
     * scheduling, its monitor is where an install waits for its deadline and where shutdown's
     * notify reaches it.
     */
    private static Timer timer = null;
    /**
     * Set to false by shutdown and read by timer and download threads. Startup sets it back
     * to true.
     */
    private static volatile boolean isRunning = true;

    /**
     * Public entry point to do download at startup.
     * Handles both WebRTC and LiveKit clients.
     */
    public static void performInitialDownload(boolean async) {
        // Each client is in its own try, so a failure for WebRTC is logged and the LiveKit check
        // still runs. A null deadline makes the install swap directories at once.
        Runnable downloadTask = () -> {
            if (ConfigProperty.enableWebRTCFeatures) {
                try {
                    logger.info("Performing initial download of WebRTC client");
                    WebRTCClientSynchronizer.downloadAndInstallUpdatedWebRTCClient(
                            null, 
                            SHA_256_DIGEST_PATH, 
                            LOCAL_SHA_256_DIGEST_PATH,
                            WEBRTC_CLIENT_PATH, 
                            WEBRTC_CLIENT_TEMP_PATH, 
                            WEBRTC_STATUS_FILE, 
                            ConfigProperty.webRTCHtmlClientDigestDownloadUrl,
                            ConfigProperty.webRTCHtmlClientZipDownloadUrl);
                } catch (Throwable e) {
                    logger.error("error in initial download for webrtc client", e);
                }
                
                try {
                    // LiveKit is only checked when this flag is set as well, because this block
                    // sits inside the enableWebRTCFeatures check.
                    if (ConfigProperty.enableLivekitForCluster) {
                        logger.info("Performing initial download of LiveKit client");
                        WebRTCClientSynchronizer.downloadAndInstallUpdatedWebRTCClient(
                                null, 
                                LK_SHA_256_DIGEST_PATH, 
                                LK_LOCAL_SHA_256_DIGEST_PATH,
                                LK_WEBRTC_CLIENT_PATH, 
                                LK_WEBRTC_CLIENT_TEMP_PATH, 
                                LK_WEBRTC_STATUS_FILE, 
                                ConfigProperty.livekitHtmlClientDigestDownloadUrl,
                                ConfigProperty.livekitHtmlClientZipDownloadUrl);
                    }
                } catch (Throwable e) {
                    logger.error("error in initial download for livekit client", e);
                }
            } else {
                logger.debug("WebRTC features not enabled, skipping initial download");
            }
        };

        // With async, the work runs on a new named thread and this method returns at once;
        // otherwise the caller blocks until both checks finish.
        if (async) {
            new Thread(downloadTask, "RTCClient-initial-download").start();
        } else {
            downloadTask.run();
        }
    }

    /**
     * Starts WebRTC Client Synchronizer in async thread if ConfigProperty.enableWebRTCFeatures is true
     * @throws Exception
     */
    public static synchronized void startup() throws Exception {
        // A second startup without a shutdown in between does nothing, so only one timer and one
        // repeating task exist.
        if (timer == null) {
            logger.info("starting...");
            // shutdown leaves the flag false, so it must be reset before any new wait or install
            // can proceed.
            isRunning = true;
            // Daemon thread, so a pending timer does not keep the JVM alive.
            timer = new Timer("RTCClient-timer", true);

            /*
             * run the initial download and the scheduling in a separate
             * thread, errors are logged there
             */
            new Thread(() -> {
                
                // Runs synchronously on this startup thread, so the repeating task is only
                // scheduled after the first check finishes, while startup itself has already
                // returned.
                WebRTCClientSynchronizer.performInitialDownload(false);

                try {
                    // Aligns the first run to the next multiple of the interval within the hour.
                    // With an interval of 15 at 10:37:42, the time becomes 10:37:00, the floor is
                    // 37/15*15 = 30, the time becomes 10:30, then 10:45 after the add. An interval
                    // of 0 throws ArithmeticException here; it is logged below and no repeating
                    // task is scheduled.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    int minute = cal.get(Calendar.MINUTE);
                    int minuteInterval = ConfigProperty.webRTCHtmlClientCheckIntervalMinutes;
                    int normalizedFloor = (minute / minuteInterval) * minuteInterval;
                    cal.set(Calendar.MINUTE, normalizedFloor);
                    /*
                     * subsequent runs are X minutes later
                     */
                    cal.add(Calendar.MINUTE, minuteInterval);
                    logger.info("scheduling next webRTC client file check for " + cal.getTime() + " and then every "
                            + (minuteInterval) + " minutes thereafter");
                    // Repeats with a fixed delay of interval*60*1000 ms, for example 900000 for 15
                    // minutes, starting at the aligned time.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Read on every run, so turning the flag off pauses checks while the
                            // timer keeps firing.
                            if (ConfigProperty.enableWebRTCFeatures) {
                                try {
                                    logger.info("checking for updated WebRTC client files");
                                    // The deadline is second 55 of the minute this run started in,
                                    // so the swap lands at that wall-clock second whenever
                                    // extraction finishes before it.
                                    Calendar cal = Calendar.getInstance();
                                    cal.set(Calendar.SECOND, WALL_CLOCK_SECONDS);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    WebRTCClientSynchronizer.downloadAndInstallUpdatedWebRTCClient(cal.getTime(), 
                                            SHA_256_DIGEST_PATH, LOCAL_SHA_256_DIGEST_PATH,
                                            WEBRTC_CLIENT_PATH, WEBRTC_CLIENT_TEMP_PATH, WEBRTC_STATUS_FILE, 
                                            ConfigProperty.webRTCHtmlClientDigestDownloadUrl,
                                            ConfigProperty.webRTCHtmlClientZipDownloadUrl);
                                } catch (Throwable e) {
                                    logger.error("error in timer thread", e);
                                }
                                // Kept in its own try so a WebRTC failure in this run does not
                                // skip the LiveKit check.
                                try {
                                    if (ConfigProperty.enableLivekitForCluster) {
                                        logger.info("checking for updated WebRTC client files");
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(Calendar.SECOND, WALL_CLOCK_SECONDS);
                                        cal.set(Calendar.MILLISECOND, 0);
                                        WebRTCClientSynchronizer.downloadAndInstallUpdatedWebRTCClient(cal.getTime(), 
                                                LK_SHA_256_DIGEST_PATH, LK_LOCAL_SHA_256_DIGEST_PATH,
                                                LK_WEBRTC_CLIENT_PATH, LK_WEBRTC_CLIENT_TEMP_PATH, LK_WEBRTC_STATUS_FILE, 
                                                ConfigProperty.livekitHtmlClientDigestDownloadUrl,
                                                ConfigProperty.livekitHtmlClientZipDownloadUrl);
                                    }
                                } catch (Throwable e) {
                                    logger.error("error in timer thread", e);
                                }
                            }
                        }
                    }, cal.getTime(), (minuteInterval) * 60 * 1000);
                } catch (Throwable e) {
                    logger.error("error in scheduling repeating updates", e);
                }
            }, "RTCClient-startup").start();

        }
    }

    /**
     * The flag is cleared before notify so a thread woken from the wait, or about to wait, sees it
     * and returns before renaming. notify wakes at most one waiting thread. Nulling the timer lets
     * startup run again.
     */
    public static synchronized void shutdown() {
        if (timer != null) {
            isRunning = false;
            timer.cancel();
            synchronized (timer) {
                timer.notify();
            }
            logger.info("shutdown...");
            timer = null;
        }
    }

    /**
     * Hashes a tree depth-first in name order: each entry's name, then the bytes of each regular
     * file. Returns the newest lastModified among regular files, since directory times are never
     * read. An empty directory adds only its name and returns null. Depth beyond 100 throws.
     */
    private static Date updateDigestForFile(MessageDigest digest, File file, int recursionCount) throws Exception {
        if (recursionCount > 100) {
            throw new Exception("recursion count of " + recursionCount + " on dir/file: " + file);
        }

        Date latestDate = null;
        // The root's name is hashed as well, so renaming any file or directory changes the digest
        // even when contents stay the same.
        digest.update(file.getName().getBytes("UTF-8"));

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            /*
             * sort files so that we return the same digest on the same files
             * (regardless of underlying file system's semantics with respect to
             * returning files)
             */
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // String.compareTo orders by UTF-16 code units, so "B" sorts before "a",
                    // whatever order the file system lists them in.
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (File child : files) {
                Date childDate = updateDigestForFile(digest, child, recursionCount + 1);
                if (childDate != null && (latestDate == null || childDate.after(latestDate))) {
                    latestDate = childDate;
                }
            }
        } else {
            // lastModified is 0 when the time can't be read, which yields the epoch date.
            Date fileDate = new Date(file.lastModified());
            if (fileDate != null && (latestDate == null || fileDate.after(latestDate))) {
                latestDate = fileDate;
            }
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                // read returns -1 at end of file, which ends the loop.
                byte[] buffer = new byte[2048];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) > 0) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
        }
        return latestDate;
    }

    /**
     * Pairs the newest regular-file date, which may be null when the tree has no regular files,
     * with the base64 text of the tree's SHA-256.
     */
    private static class TupleClass {
        private final Date date;// latest file date
        private final String digest;

        private TupleClass(Date d, String digest) {
            this.date = d;
            this.digest = digest;
        }
    }

    /**
     * Returns null when the path does not exist. The local-change check treats that as nothing to
     * record.
     */
    private static TupleClass calculateWebRTCClientDigest(String webrtcClientPath) throws Exception {
        File dir = new File(webrtcClientPath);
        if (dir.exists()) {
            // A SHA-256 result is 32 bytes, so the base64 text is 44 characters.
            MessageDigest digest = DigestUtils.getDigest("SHA-256");
            Date latest = updateDigestForFile(digest, dir, 0);
            return new TupleClass(latest, Base64.getEncoder().encodeToString(digest.digest()));

        }
        return null;
    }

    /**
     * Parameterized version that can handle both WebRTC and LiveKit clients.
     */
    private static void downloadAndInstallUpdatedWebRTCClient(Date waitUntilTimeToInstall, 
            String fileDigestPath, String localFileDigestPath, String webrtcClientPath, 
            String webrtcClientTempPath, String webrtcStatusFile, String htmlClientDownloadUrl, 
            String htmlClientZipDownloadUrl) throws Exception {
        
        final String digestURL = htmlClientDownloadUrl;

        // Both URLs must be non-empty. Otherwise the method returns before any network or file
        // work, leaving work/ and common/ untouched.
        if (StringUtils.isEmpty(htmlClientDownloadUrl)) {
            logger.debug("skipping download as the htmlClientDownloadUrl is null/empty");
            return;
        }

        if (StringUtils.isEmpty(htmlClientZipDownloadUrl)) {
            logger.debug("skipping download as the htmlClientZipDownloadUrl is null/empty");
            return;
        }

        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(REQUEST_TIMEOUT_MS).build();

        // History timestamps are always written in UTC with milliseconds and the zone name.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // One client serves the digest and zip requests. It is closed at the end of this block,
        // including on the early returns.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            logger.debug("checking for client digest at url: " + digestURL);
            HttpGet get = new HttpGet(digestURL);
            String newDigest;
            boolean shouldUpdate;
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                // Trimmed so a trailing newline in the published file does not make it differ from
                // the stored copy, which is written from this trimmed value. Any response body,
                // whatever the status, goes through the base64 check below.
                newDigest = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                try {
                    // The decoded bytes are discarded; decoding only rejects text that isn't
                    // base64. On rejection the method returns without changing any file.
                    Base64.getDecoder().decode(newDigest);
                } catch (IllegalArgumentException e) {
                    logger.warn("digest retrieved from " + digestURL + " is not valid base64");
                    logger.warn("retrieved " + newDigest);
                    if (newDigest.indexOf("AccessDenied") > 0) {
                        logger.warn("POSSIBLE CAUSE: your s3 object is not publicly accessible");
                    }
                    logger.warn("aborting WebRTC client update process");
                    return;
                }
                /*
                 * check if we already got the digest and if so, has it changed?
                 */
                File file = new File(fileDigestPath);
                // An exact string comparison against the value saved by the last successful
                // install.
                if (file.exists()) {
                    String existingDigest = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                    /*
                     * has the latest digest changed from the one we already
                     * have?
                     */
                    if (existingDigest.equals(newDigest)) {
                        shouldUpdate = false;
                        logger.debug("digest unchanged, not updating");
                    } else {
                        logger.debug("digest changed, updating");
                        shouldUpdate = true;
                    }
                } else {
                    logger.debug("no existing digest, updating");
                    shouldUpdate = true;
                }
            }
            /*
             * if the local digest doesn't exist, then we'll want to update the
             * local copy. If the digest matches the new one,
             * ConfigProperty.webRTCHtmlClientCheckForLocalChanges will still
             * work and possibly detect local 'manual' (non-zip package)
             * changes.
             */
            if (!new File(localFileDigestPath).exists()) {
                shouldUpdate = true;
            }
            if (shouldUpdate) {
                /*
                 * first, blow away the temp folder if it exists (shouldn't
                 * normally be there but could be a leftover from a
                 * crashed/re-started server) and then re-create it
                 */
                File tempFolder = new File(webrtcClientTempPath);
                if (tempFolder.exists()) {
                    // Clearing the temp folder first means files from an interrupted earlier
                    // extraction can't mix into this package.
                    FileUtil.deleteRecursiveFileOrFolder(tempFolder, 25);
                }
                tempFolder.mkdirs();
                // One buffer is reused for every zip entry.
                byte[] buf = new byte[4096];
                final String downloadURL = htmlClientZipDownloadUrl;
                get = new HttpGet(downloadURL);
                logger.info("should update, checking zip at: " + htmlClientZipDownloadUrl);
                try (CloseableHttpResponse response = httpClient.execute(get)) {
                    // The stream is given the published digest and wraps the whole zip body. The
                    // production directory is only touched after validate() below returns
                    // normally.
                    SHA256DigestValidatingInputStream validatingStream = new SHA256DigestValidatingInputStream(
                            response.getEntity().getContent(), newDigest);

                    try (ZipInputStream zis = new ZipInputStream(validatingStream)) {
                        // The trailing separator keeps a sibling such as work/webrtcclient.temp2
                        // from passing the prefix test. An entry named "../x" resolves outside the
                        // folder and aborts the extraction.
                        String tempFolderPrefix = tempFolder.getCanonicalPath() + File.separator;
                        ZipEntry entry = null;
                        while ((entry = zis.getNextEntry()) != null) {
                            String name = entry.getName();

                            File file = new File(tempFolder, name);
                            // reject entries that would end up outside of the temp folder
                            if (!file.getCanonicalPath().startsWith(tempFolderPrefix)) {
                                throw new IOException("zip entry outside of target directory: " + name);
                            }
                            if (entry.isDirectory()) {
                                // mkdirs returns false for a folder that already exists, so a
                                // directory entry whose folder an earlier entry already created
                                // aborts the install.
                                if (!file.mkdirs()) {
                                    throw new IOException("failed to create directory: " + file.getAbsolutePath());
                                }
                            } else {
                                File parent = file.getParentFile();
                                // Parents are created here for files whose directory entries are
                                // absent from the zip or come after them.
                                if (!parent.exists() && !parent.mkdirs()) {
                                    throw new IOException(
                                            "failed to create parent directory: " + parent.getAbsolutePath());
                                }
                                try (BufferedOutputStream bos = new BufferedOutputStream(
                                        new FileOutputStream(file))) {

                                    int n = 0;
                                    // Reads stop at the end of the current entry, where read
                                    // returns -1.
                                    while ((n = zis.read(buf)) > 0) {
                                        bos.write(buf, 0, n);
                                    }
                                }
                            }
                            /*
                             * if there's a last modified time in the ZIP
                             * entry, try and put that on the at-rest file
                             */
                            try {
                                // Copying entry times keeps the newest-file date in the history
                                // tied to the package rather than to extraction time. The
                                // setLastModified result is ignored.
                                FileTime ft = entry.getLastModifiedTime();
                                if (ft != null) {
                                    file.setLastModified(ft.toMillis());
                                }
                            } catch (Throwable e) {
                                // ignore
                                logger.debug("ignoring exception getting last modified time:" + e);
                            }
                        }
                    }
                    /*
                     * the ZIP has been read, so this compares the downloaded
                     * digest to the actual digest of the ZIP file. Note that
                     * if there are any errors above, this won't be called.
                     */
                    validatingStream.finish();
                    validatingStream.validate();

                    // Without a top-level index.html the install stops here. Production is
                    // untouched, the temp folder is cleared on the next attempt, and the published
                    // digest is not saved, so the next check downloads again.
                    File indexHtml = new File(tempFolder, "index.html");
                    if (!indexHtml.isFile()) {
                        logger.error(
                                "there is no index.html at the top level of the zip, here are the top-level zip entries:");
                        for (File file : tempFolder.listFiles()) {
                            logger.error("    " + file.getName() + (file.isDirectory() ? "/" : ""));
                        }
                        throw new Exception("invalid zip, no index.html at top level");
                    }
                    /*
                     * the new client has been extracted, rename the existing
                     * directory to be a .tmp dir and then move/rename the temp
                     * dir into the final location. If a rename fails, an
                     * exception is thrown rather than risk losing code.
                     */
                    File productionDir = new File(webrtcClientPath);
                    // A sibling backup name, for example common/webrtchtml.tmp.
                    File renameToTempDir = new File(productionDir.getParentFile(), productionDir.getName() + ".tmp");

                    if (productionDir.exists()) {
                        if (renameToTempDir.exists()) {
                            // A stale backup is removed first. The existence re-check stops the
                            // swap if the delete did not fully succeed.
                            FileUtil.deleteRecursiveFileOrFolder(renameToTempDir, 25);
                            if (renameToTempDir.exists()) {// sanity check to throw an exception rather than possibly wipe out files in a bug situation
                                throw new IOException(
                                        "rename to temp dir still exists after being deleted: " + renameToTempDir);
                            }
                        }
                        // Only timer runs pass a deadline. The wait happens after download and
                        // extraction, so only the swap itself is aligned to second 55.
                        if (waitUntilTimeToInstall != null) {
                            logger.debug("considering waiting until " + waitUntilTimeToInstall);
                            long waitTime = waitUntilTimeToInstall.getTime() - System.currentTimeMillis();
                            if (waitTime > 0) {
                                // Checking isRunning while holding the monitor means a notify from
                                // shutdown either ends this wait early or prevents it from
                                // starting.
                                synchronized (timer) {
                                    if (isRunning) {
                                        timer.wait(waitTime);
                                    }
                                }
                                logger.debug("after wait time is now " + new Date());
                            }
                        }
                        // A cancelled install returns with the temp folder left in place and no
                        // digest written, so a later startup redoes the download. When no
                        // production directory exists, this branch is skipped and the first
                        // install proceeds without waiting.
                        if (!isRunning) {
                            logger.info("cancelled, aborted");
                            return;
                        }
                        if (!productionDir.renameTo(renameToTempDir)) {
                            throw new IOException("very unexpected!\nrename from " + productionDir + " to "
                                    + renameToTempDir + " failed\nafter the failure, " + productionDir + " exists: "
                                    + productionDir.exists());
                        }
                    }
                    logger.info("moving/renaming from temp " + tempFolder.getAbsolutePath() + " to production dir "
                            + productionDir.getAbsolutePath());
                    // Files.move without options fails if the target exists, which is why the old
                    // directory was renamed aside first. If the move fails, the old client is
                    // still in the .tmp backup.
                    Path targetPath = Files.move(tempFolder.toPath(), productionDir.toPath());
                    Date renameTime = new Date();
                    // The backup is deleted only once the new directory is confirmed in place.
                    if (targetPath != null && targetPath.toFile().exists()) {
                        if (renameToTempDir.exists()) {
                            FileUtil.deleteRecursiveFileOrFolder(renameToTempDir, 25);
                        }
                    } else {
                        throw new IOException("we're in a world of hurt, rename of " + tempFolder + " to "
                                + productionDir + " failed!\nafter the failure, " + productionDir + " exists: "
                                + productionDir.exists());
                    }
                    File file = new File(webrtcStatusFile);
                    // The digest is recomputed from the installed directory, not the zip, so later
                    // local-change checks compare against exactly what was installed.
                    TupleClass tuple = WebRTCClientSynchronizer.calculateWebRTCClientDigest(webrtcClientPath);
                    updateVersionFile(
                            new File(webrtcStatusFile), 
                            tuple,
                            df, 
                            "WebRTC html client downloaded: " + df.format(renameTime),
                            "From URL: " + downloadURL);
                    file = new File(fileDigestPath);
                    // The published digest is saved last. If any step above throws, it is not
                    // saved and the next check downloads again.
                    Files.write(file.toPath(), newDigest.getBytes("UTF-8"));

                    file = new File(localFileDigestPath);
                    Files.write(file.toPath(), tuple.digest.getBytes("UTF-8"));
                }
            } else {
                /*
                 * we don't need to download anything from s3, based on the
                 * digest URL. However, someone could change the webrtc client
                 * files manually. Detect this every X minutes and if it
                 * changes, write the new details to the status file, so an
                 * admin can try and track down manual changes in a cluster
                 */
                if (ConfigProperty.webRTCHtmlClientCheckForLocalChanges) {
                    // The same flag governs both clients. The stored local digest is compared with
                    // a fresh one; a missing or differing value adds a history entry and replaces
                    // the stored value. An absent directory records nothing.
                    TupleClass tuple = WebRTCClientSynchronizer.calculateWebRTCClientDigest(webrtcClientPath);
                    File file = new File(localFileDigestPath);
                    if (tuple != null) {
                        if (!file.exists() || !(new String(Files.readAllBytes(file.toPath()), "UTF-8").equals(tuple.digest))) {
                            logger.info("local changes to WebRTC directory detected");

                            updateVersionFile(
                                    new File(webrtcStatusFile), 
                                    tuple,
                                    df, 
                                    "WebRTC html client manual update detected: " + df.format(new Date()));
                            file = new File(localFileDigestPath);
                            Files.write(file.toPath(), tuple.digest.getBytes("UTF-8"));
                        } else {
                            logger.debug("no local changes to WebRTC directory");
                        }
                    }
                }
            }
        }
    }

    private static void updateVersionFile(File versionFile, TupleClass tuple, DateFormat df, String... text)
            throws IOException {
        int maxLines = 1000;
        String separator = "-----------";
        List<String> lines = new LinkedList<>();
        if (versionFile.exists()) {
            String line;
            try (BufferedReader br = new BufferedReader(new FileReader(versionFile))) {
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                    /*
                     * limit the max number of lines that we keep track of
                     */
                    if (lines.size() >= maxLines && separator.equals(line)) {
                        logger.warn("truncating history file " + versionFile + " after " + lines.size() + " lines");
                        // Reading stopped before the blank line that follows the separator, so one
                        // is added to keep the last kept entry shaped like the others.
                        lines.add("");
                        break;
                    }
                }
            }
        }
        try (PrintWriter pw = new PrintWriter(new FileWriter(versionFile))) {
            pw.println("Server: " + ConfigProperty.hostName);
            for (String t : text) {
                pw.println(t);
            }
            // SHA-256 of the base64 digest text, printed as hex by Guava's HashCode.toString.
            pw.println("Double hash: " + Hashing.sha256().hashString(tuple.digest, Charset.forName("UTF-8")));
            pw.println("Latest file modified date (best effort): " + df.format(tuple.date));
            pw.println(separator);
            pw.println();

            for (String line : lines) {
                pw.println(line);
            }
        }
    }

    public static void main(String[] args) {
        try {
            File versionFile = new File("/tmp/version.txt");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
            for (int i = 0; i < 10000; i++) {
                // The digest here is hex text rather than base64; only the double hash derived
                // from it reaches the file.
                TupleClass tuple = new TupleClass(new Date(), Hashing.sha256()
                        .hashString(System.nanoTime() + "", Charset.forName("UTF-8")).toString());
                updateVersionFile(versionFile, tuple, df,i + ": generated at " + new Date());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
