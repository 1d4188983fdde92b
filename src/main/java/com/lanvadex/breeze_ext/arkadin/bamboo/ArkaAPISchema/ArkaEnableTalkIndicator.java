/*
 * JAXB binding for the Arka_EnableTalkIndicator root element, with the same fields as
 * Arka_DisableTalkIndicator: text content in value, required MessageId and ConfId attributes, and
 * optional TokenId and ResponseURL.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Field access binds the annotated protected fields themselves; the accessor pairs below only copy
 * values in and out and check nothing, including the required flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "Arka_EnableTalkIndicator")
public class ArkaEnableTalkIndicator {
    // Character data of the element; having an XmlValue field means this type cannot also hold
    // child elements.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "TokenId")
    protected String tokenId;
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String value) {
        this.tokenId = value;
    }

    public String getResponseURL() {
        return responseURL;
    }

    public void setResponseURL(String value) {
        this.responseURL = value;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String value) {
        this.confId = value;
    }

}
