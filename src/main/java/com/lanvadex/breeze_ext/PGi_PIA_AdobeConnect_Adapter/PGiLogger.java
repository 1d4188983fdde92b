package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class PGiLogger {

  /**
   * DownloadRetrieve passes Constants.DEBUG_PREFIX here, so in that use this field holds a fixed
   * tag and not a thread name.
   */
  private final String threadName;
  private final HttpClient httpClient;
  private final Logger logger;

  public PGiLogger (Logger logger, String threadName, HttpClient httpClient) {
    this.logger = logger;
    this.threadName = threadName;
    this.httpClient = httpClient;
  }

  public void debug(String message) {
    logger.debug(threadName + ":" + Thread.currentThread().getName() + message);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  /**
   * The Throwable reaches only the local logger; sendToSumo receives the message text alone.
   */
  public void debug(String message, Throwable t) {
    logger.debug(threadName + ":" + Thread.currentThread().getName() + message, t);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void error(String message) {
    logger.error(threadName + ":" + Thread.currentThread().getName() + message);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void error(String message, Throwable t) {
    logger.error(threadName + ":" + Thread.currentThread().getName() + message, t);
    // Only this overload skips forwarding when the message is null or empty, so an exception
    // logged with a blank message stays local.
    if (message != null && !"".equals(message)) {
      httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
    }
  }

  /**
   * Fatal messages are never passed to sendToSumo.
   */
  public void fatal(String message) {
    logger.fatal(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void fatal(String message, Throwable t) {
    logger.fatal(threadName + ":" + Thread.currentThread().getName() + message, t);
  }

  public void info(String message) {
    logger.info(threadName + ":" + Thread.currentThread().getName() + message);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void info(String message, Throwable t) {
    logger.info(threadName + ":" + Thread.currentThread().getName() + message, t);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void log(Level level, String message) {
    logger.log(level, threadName + ":" + Thread.currentThread().getName() + message);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void log(Level level, String message, Throwable t) {
    logger.log(level, threadName + ":" + Thread.currentThread().getName() + message, t);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void warn(String message) {
    logger.warn(threadName + ":" + Thread.currentThread().getName() + message);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }

  public void warn(String message, Throwable t) {
    logger.warn(threadName + ":" + Thread.currentThread().getName() + message, t);
    httpClient.sendToSumo(threadName + ":" + Thread.currentThread().getName() + message);
  }
}
