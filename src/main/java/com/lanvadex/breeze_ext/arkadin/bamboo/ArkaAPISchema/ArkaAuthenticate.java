/*
 * JAXB binding for the Arka_Authenticate root element. Its four fields map one-to-one onto the
 * MessageId, ConfRef, ModPin and AppId attributes, and the element has no text or children. The
 * accessor pairs only copy values in and out and check nothing.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the protected fields directly, so the getters and setters
 * below play no part in binding, and nothing enforces the required flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_Authenticate")
public class ArkaAuthenticate {
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfRef", required = true)
    protected String confRef;
    @XmlAttribute(name = "ModPin", required = true)
    protected String modPin;
    @XmlAttribute(name = "AppId", required = true)
    protected String appId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getConfRef() {
        return confRef;
    }

    public void setConfRef(String value) {
        this.confRef = value;
    }

    public String getModPin() {
        return modPin;
    }

    public void setModPin(String value) {
        this.modPin = value;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String value) {
        this.appId = value;
    }

}
