package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

/**
 * This is a checked exception, so callers must catch it or declare it.
 */
public class PGi_PIA_AdobeConnect_Exception extends Exception {

  /**
   * Constructs a new exception with null as its detail message.
   */
  public PGi_PIA_AdobeConnect_Exception() { }

  /**
   * Constructs a new exception with the specified detail message.
   * @param message
   */
  public PGi_PIA_AdobeConnect_Exception(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified cause.
   * @param cause
   */
  public PGi_PIA_AdobeConnect_Exception(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a new exception with the specified detail message and cause.
   * @param message
   * @param cause
   */
  public PGi_PIA_AdobeConnect_Exception(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Always returns null here; a subclass can override it to supply a code.
   */
  public Object getErrorCode(){
      return null;
  }
}
