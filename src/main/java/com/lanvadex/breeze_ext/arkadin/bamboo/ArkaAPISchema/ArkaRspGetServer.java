package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Maps Arka_RspGetServer, an attribute-only element with no text content or children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_RspGetServer")
public class ArkaRspGetServer {

    /**
     * Required only in the generated schema. Any of these attributes may be null after
     * unmarshalling without validation.
     */
    @XmlAttribute(name = "Result", required = true)
    protected String result;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    /**
     * The XML name is WorkingURL, while Arka_RspAuthenticate uses WorkingUrl. Attribute names are
     * case-sensitive, so each class must keep its own spelling.
     */
    @XmlAttribute(name = "WorkingURL", required = true)
    protected String workingURL;
    /**
     * The explicit name binds the XML attribute SDKVersion to the field sdkVersion. Dropping it
     * would make JAXB look for an attribute called sdkVersion.
     */
    @XmlAttribute(name = "SDKVersion", required = true)
    protected String sdkVersion;
    /**
     * Attributes not bound above are collected here. The map is created with the object and is
     * never null.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Obtiene el valor de la propiedad result.
     * 
     */
    public String getResult() {
        return result;
    }

    /**
     * Define el valor de la propiedad result.
     * 
     */
    public void setResult(String value) {
        this.result = value;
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
     * Obtiene el valor de la propiedad workingURL.
     * 
     */
    public String getWorkingURL() {
        return workingURL;
    }

    /**
     * Define el valor de la propiedad workingURL.
     * 
     */
    public void setWorkingURL(String value) {
        this.workingURL = value;
    }

    /**
     * Obtiene el valor de la propiedad sdkVersion.
     * 
     */
    public String getSDKVersion() {
        return sdkVersion;
    }

    /**
     * Define el valor de la propiedad sdkVersion.
     * 
     */
    public void setSDKVersion(String value) {
        this.sdkVersion = value;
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
