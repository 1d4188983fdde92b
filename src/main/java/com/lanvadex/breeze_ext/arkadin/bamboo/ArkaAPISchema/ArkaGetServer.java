/*
 * JAXB binding for the Arka_GetServer root element, an attribute-only message with no text or
 * children. All four of its attributes, MessageId, Extension, ResponseURL and AppId, are marked
 * required.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no element content there is no propOrder; the anonymous type name keeps the element's type
 * inline in a generated schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_GetServer")
public class ArkaGetServer {
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "Extension", required = true)
    protected String extension;
    /**
     * ResponseURL is required here, whereas call-control types such as Arka_Drop and Arka_Callout
     * leave it optional.
     */
    @XmlAttribute(name = "ResponseURL", required = true)
    protected String responseURL;
    @XmlAttribute(name = "AppId", required = true)
    protected String appId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public String getResponseURL() {
        return responseURL;
    }

    public void setResponseURL(String value) {
        this.responseURL = value;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String value) {
        this.appId = value;
    }

}
