package com.adobe.connect.idp;

/** A failure talking to an identity provider: its kind, the error code to report and a description. */
public class IDPException extends Exception {
    private static final long serialVersionUID = 1L;
    private final IDPExceptionType type;
    private final String idpErrorCode;
    private final String idpErrorMessage;

    public IDPException(IDPExceptionType type, String message) {
        this(type, type.getTypeCode(), message);
    }

    /** An error the provider itself returned: its own error code and description. */
    public IDPException(IDPExceptionType type, String idpErrorCode, String idpErrorMessage) {
        super(idpErrorCode + ": " + idpErrorMessage);
        this.type = type;
        this.idpErrorCode = idpErrorCode;
        this.idpErrorMessage = idpErrorMessage;
    }

    public IDPExceptionType getType() { return type; }
    public String getIDPErrorCode() { return idpErrorCode; }
    public String getIDPErrorMessage() { return idpErrorMessage; }
}
