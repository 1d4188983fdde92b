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
@XmlRootElement(name = "Arka_PauseRecordingConference")
public class ArkaPauseRecordingConference {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    // TokenId and ResponseURL are optional. When absent they stay null and are not written on
    // marshal.
    @XmlAttribute(name = "TokenId")
    protected String tokenId;
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;

    /**
     * Obtiene el valor de la propiedad value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Define el valor de la propiedad value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Obtiene el valor de la propiedad messageId.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Define el valor de la propiedad messageId.
     */
    public void setMessageId(String value) {
        this.messageId = value;
    }

    /**
     * Obtiene el valor de la propiedad confId.
     */
    public String getConfId() {
        return confId;
    }

    /**
     * Define el valor de la propiedad confId.
     */
    public void setConfId(String value) {
        this.confId = value;
    }

    /**
     * Obtiene el valor de la propiedad tokenId.
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Define el valor de la propiedad tokenId.
     */
    public void setTokenId(String value) {
        this.tokenId = value;
    }

    /**
     * Obtiene el valor de la propiedad responseURL.
     */
    public String getResponseURL() {
        return responseURL;
    }

    /**
     * Define el valor de la propiedad responseURL.
     */
    public void setResponseURL(String value) {
        this.responseURL = value;
    }

}
