package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * Maps Arka_RspEnableTalkIndicator. The element's text goes to value and its attributes go to the
 * fields below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_RspEnableTalkIndicator")
public class ArkaRspEnableTalkIndicator {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    // Result is compared as text. Nothing here converts it to a typed status.
    @XmlAttribute(name = "Result", required = true)
    protected String result;
    // ActiveSpeakers arrives as a single string, and splitting it into individual speakers is left
    // to the caller. Like the other required attributes, it can still be null when unmarshalled
    // without validation.
    @XmlAttribute(name = "ActiveSpeakers", required = true)
    protected String activeSpeakers;
    // Holds attributes not bound above. The map is created with the object, so it is never null,
    // and entries added to it are marshalled.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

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
     * Obtiene el valor de la propiedad result.
     */
    public String getResult() {
        return result;
    }

    /**
     * Define el valor de la propiedad result.
     */
    public void setResult(String value) {
        this.result = value;
    }

    /**
     * Obtiene el valor de la propiedad activeSpeakers.
     */
    public String getActiveSpeakers() {
        return activeSpeakers;
    }

    /**
     * Define el valor de la propiedad activeSpeakers.
     */
    public void setActiveSpeakers(String value) {
        this.activeSpeakers = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and 
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
