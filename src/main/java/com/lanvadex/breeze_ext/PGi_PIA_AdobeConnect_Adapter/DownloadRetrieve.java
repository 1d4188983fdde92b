package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;

/**
 * Class to handle downloading of audio files to the Connect server.
 * <p>
 * The callback method used to inform server of recording status (complete,
 * error) is audioDownloadComplete(String downloadId, boolean success)
 * <p>
 * 
 */
public class DownloadRetrieve {

  Download _download;
  Globals _globalsClass;
  PiaClientClass _piaClient;
  PGiLogger _logger;

  // Constructors
  DownloadRetrieve(Download download, Globals globals, PiaClientClass piaClient) {
    // The whole retry loop runs inside the constructor, so construction blocks the calling thread
    // for about a day at most.
    try {
      _download = download;
      _globalsClass = globals;
      _piaClient = piaClient;
      _logger = new PGiLogger(LogManager.getLogger(DownloadRetrieve.class.getName()), Constants.DEBUG_PREFIX, _piaClient.httpClient);
      Boolean downloadSuccessful = false;

      _logger.info("Download Retrieve beginning.");

      // Retry for next 24 hours
      for (int currentAttempts = 0; currentAttempts <= (24 * 60); currentAttempts++) {
        // The <= bound gives 24 * 60 + 1 = 1441 attempts, one minute apart, plus the time each
        // attempt takes.
        if (getDownload()) {
          // Download was successful
          _piaClient._cb.audioDownloadComplete(String.valueOf(_download._downloadId), true);
          _logger.info("Download Retrieved successfully completed for: " + String.valueOf(_download._downloadId));
          downloadSuccessful = true;
          break;
        } else {
          // Download not available yet ... Let's take a 1 minute break
          Thread.sleep(60 * 1000);
        }
      }

      if (!downloadSuccessful) {
        // Download failed for 24 hours
        _logger.error("Download Retrieve failed to download after maximum retries for: " + String.valueOf(_download._downloadId));

        // Failure is reported here once every attempt has been used up.
        _piaClient._cb.audioDownloadComplete(String.valueOf(_download._downloadId), false);
      }
    }
    catch (Exception ex) {
      // Any exception, including an interrupted sleep, ends retrying and reports failure.
      _logger.error("Download Retrieve error.", ex);
      _piaClient._cb.audioDownloadComplete(String.valueOf(_download._downloadId), false);
    }
  }

  /**
   * Returns false for an empty URL array. It also returns false at once for a URL whose last slash
   * is missing or at index 0, or when a stream is null, even if earlier URLs were saved.
   */
  private Boolean getDownload () {

    Boolean _ret = false;
    InputStream recording = null;
    try {
      for (int i = 0; i < _download._downloadURLs.length; i++) {
        String url = _download._downloadURLs[i];

        // Check validity of url. Format should have a slash
        if (url.lastIndexOf('/') <= 0) {
          return _ret;
        }

        // The file name is the text after the last slash. For example, ".../rec/a.mp3" gives
        // "a.mp3". Only that name is sent, joined with Globals.downloadURL.
        String recordingName = url.substring(url.lastIndexOf('/') + 1);
        File recordingFileDir = new File(_download._downloadPath);

        _logger.info("getDownload fileName: " + recordingName);

        // get() blocks this thread until the request completes.
        recording = _piaClient.httpClient.getRecording(_globalsClass.downloadURL, recordingName).get();

        if (recording == null) {
          return false;
        }

        // Create required directory if it doesn't already exists
        if (!recordingFileDir.exists()) {
          // mkdirs also creates any missing parent directories.
          recordingFileDir.mkdirs();
        }

        File recordingFile = new File (recordingFileDir, recordingName);

        if (!recordingFile.exists()) {
          recordingFile.createNewFile();
        }

        _logger.info("getDownload downloading to: " + recordingFile.getAbsolutePath());

        // Opening the stream truncates an existing file, so each retry overwrites any earlier
        // partial copy.
        FileOutputStream recordingOutput = new FileOutputStream(recordingFile);

        byte[] recordingBytes = new byte[512];
        int recordingLen = 0;
        try {

          while ((recordingLen = recording.read(recordingBytes)) != -1) {

            recordingOutput.write(recordingBytes, 0, recordingLen);

          }
          // Set after each complete copy; a copy that fails partway makes the download fail.
          _ret = true;
        }
        catch (Exception ex) {
          _logger.error("getDownload bytes error.", ex);
          return false;
        }

        finally {
          recording.close();

          if (recordingOutput != null) {
            recordingOutput.close();
          }

        }
      }
      return _ret;
    }
    catch (Exception ex) {
      _logger.error("getDownload error.", ex);
      if (recording != null) {
        try {
          recording.close();
        } catch (Exception closeEx) {
          _logger.error("getDownload close error.", closeEx);
        }
      }
      return _ret;
    }

  }

}
