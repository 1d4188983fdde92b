package com.adobe.connect.idp;

/** The kind of an identity provider failure; its code is sent to the error landing page. */
public interface IDPExceptionType {
    public String getTypeCode();

    public IDPExceptionType getType();
}
