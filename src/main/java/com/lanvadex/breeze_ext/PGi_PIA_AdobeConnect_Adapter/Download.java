package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import java.util.Date;

/**
 * Structure to hold download parameters and info and is used by
 * DownloadRetrieve class.
 *
 */
public class Download {
  Date _startDownload;
  long _downloadId;
  String _downloadPath;
  String[] _downloadHeaders;
  String[] _downloadURLs;

  /**
   * The start time is stamped here at construction, not when retrieval begins. Both arrays are
   * stored as passed, not copied.
   */
  Download(long downloadId, String downloadPath, String[] downloadHeaders, String[] downloadURLs) {
    _downloadId = downloadId;
    _downloadPath = downloadPath;
    _downloadHeaders = downloadHeaders;
    _downloadURLs = downloadURLs;
    _startDownload = new Date();
  }

}
