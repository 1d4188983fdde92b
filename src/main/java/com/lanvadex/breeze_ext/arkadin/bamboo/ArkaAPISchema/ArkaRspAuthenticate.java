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
 * Maps Arka_RspAuthenticate. The element carries attributes only, with no text content or
 * children, which is why there is no propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_RspAuthenticate")
public class ArkaRspAuthenticate {

    /**
     * Result stays plain text. Because required only affects schema generation, a response
     * unmarshalled without validation may leave it null.
     */
    @XmlAttribute(name = "Result", required = true)
    protected String result;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "TokenId", required = true)
    protected String tokenId;
    /**
     * The XML name is WorkingUrl, while Arka_RspGetServer uses WorkingURL. Attribute names are
     * case-sensitive, so the two spellings must not be unified.
     */
    @XmlAttribute(name = "WorkingUrl", required = true)
    protected String workingUrl;
    /**
     * The explicit name binds the XML attribute SDKVersion to the field sdkVersion. Without it,
     * JAXB would look for an attribute called sdkVersion instead.
     */
    @XmlAttribute(name = "SDKVersion", required = true)
    protected String sdkVersion;
    /**
     * Unrecognized attributes land here instead of being lost. The map is created with the object,
     * so it is never null.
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
     * Obtiene el valor de la propiedad tokenId.
     * 
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Define el valor de la propiedad tokenId.
     * 
     */
    public void setTokenId(String value) {
        this.tokenId = value;
    }

    /**
     * Obtiene el valor de la propiedad workingUrl.
     */
    public String getWorkingUrl() {
        return workingUrl;
    }

    /**
     * Define el valor de la propiedad workingUrl.
     */
    public void setWorkingUrl(String value) {
        this.workingUrl = value;
    }

    /**
     * Obtiene el valor de la propiedad sdkVersion.
     */
    public String getSDKVersion() {
        return sdkVersion;
    }

    /**
     * Define el valor de la propiedad sdkVersion.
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
