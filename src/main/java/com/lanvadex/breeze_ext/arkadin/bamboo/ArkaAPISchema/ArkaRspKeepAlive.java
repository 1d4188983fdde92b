package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * There is no any-attribute map, so attributes other than MessageId, ConfId and ResponseURL are
 * ignored on unmarshalling. Field access binds every non-transient field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_RspKeepAlive")
public class ArkaRspKeepAlive {

    // The element's text content maps here. Because a value field is present, every other bound
    // field must be an attribute, so child elements cannot be added.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    // This attribute is optional. It stays null when absent, and a null value is left out when
    // marshalling.
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;

    /**
     * Obtiene el valor de la propiedad value.
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Define el valor de la propiedad value.
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Obtiene el valor de la propiedad messageId.
     * 
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Define el valor de la propiedad messageId.
     * 
     */
    public void setMessageId(String value) {
        this.messageId = value;
    }

    /**
     * Obtiene el valor de la propiedad confId.
     * 
     */
    public String getConfId() {
        return confId;
    }

    /**
     * Define el valor de la propiedad confId.
     * 
     */
    public void setConfId(String value) {
        this.confId = value;
    }

    /**
     * Obtiene el valor de la propiedad responseURL.
     * 
     */
    public String getResponseURL() {
        return responseURL;
    }

    /**
     * Define el valor de la propiedad responseURL.
     * 
     */
    public void setResponseURL(String value) {
        this.responseURL = value;
    }

}
