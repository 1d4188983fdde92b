/*
 * JAXB binding for the Arka_DisableTalkIndicator root element. The value field becomes the
 * element's text content and the other four fields become attributes: MessageId and ConfId are
 * marked required, while TokenId and ResponseURL are optional.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "Arka_DisableTalkIndicator")
public class ArkaDisableTalkIndicator {
    // @XmlValue maps this field to the element's character data, which rules out child elements in
    // this type, so propOrder names only this field.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    // Optional attributes: a null field here produces no attribute in the marshalled XML.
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
