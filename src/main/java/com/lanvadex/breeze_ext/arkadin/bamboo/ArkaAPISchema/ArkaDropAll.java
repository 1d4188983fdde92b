/*
 * JAXB binding for the Arka_DropAll root element, the same shape as Arka_Drop minus the UserId
 * attribute. MessageId and ConfId are required attributes, TokenId and ResponseURL are optional,
 * and the text body is held in value.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The empty XmlType name makes this an anonymous type, so in a generated schema it is declared
 * inline within the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "Arka_DropAll")
public class ArkaDropAll {
    // Element text content; propOrder names it because it is the only non-attribute field.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    // Optional attributes, written only when the field is non-null.
    @XmlAttribute(name = "TokenId")
    protected String tokenId;
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;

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

    public String getConfId() {
        return confId;
    }

    public void setConfId(String value) {
        this.confId = value;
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

}
