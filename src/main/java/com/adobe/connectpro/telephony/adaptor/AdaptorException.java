/*
 * A checked exception that ties each failure to a FailureCode. Every constructor passes through
 * the three-argument one, and toString puts the code before the message.
 */
package com.adobe.connectpro.telephony.adaptor;

/** An adaptor failure carrying the code reported to the telephony host. */
public class AdaptorException extends Exception {
    private final FailureCode failureCode;

    public AdaptorException(FailureCode failureCode) {
        // With no message given, the code's enum name is used as the message.
        this(failureCode, failureCode.name(), null);
    }

    public AdaptorException(FailureCode failureCode, String message) {
        this(failureCode, message, null);
    }

    public AdaptorException(FailureCode failureCode, Throwable cause) {
        // String.valueOf turns a null cause into "null", so the message is never null here.
        this(failureCode, String.valueOf(cause), cause);
    }

    public AdaptorException(FailureCode failureCode, String message, Throwable cause) {
        super(message, cause);
        this.failureCode = failureCode;
    }

    public FailureCode getFailureCode() {
        return failureCode;
    }

    @Override
    public String toString() {
        return failureCode + ": " + getMessage();
    }
}
