package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="AppId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="MessageId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ConfRef" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ModPin" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ResponseURL" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="TokenId" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="EnableNtf" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_SubscribeConference")
public class ArkaSubscribeConference {

    // Element text content. With it present, every other field must be an attribute, and propOrder
    // lists only this since attributes are unordered.
    @XmlValue
    protected String value;
    // AppId, MessageId, ConfRef, ModPin and EnableNtf are all required by the schema, but that is
    // only checked when a schema is set on the unmarshaller. A null value is simply omitted on
    // marshalling, so the output can lack a required attribute.
    @XmlAttribute(name = "AppId", required = true)
    protected String appId;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    // Bound by field, so this annotation name is what appears in XML. Renaming the Java field
    // leaves the wire format alone.
    @XmlAttribute(name = "ConfRef", required = true)
    protected String confRef;
    // Kept as a string, not a number, so any leading zeros in the text are preserved exactly.
    @XmlAttribute(name = "ModPin", required = true)
    protected String modPin;
    // Optional: null when the attribute is missing, and left out of the output while null. The
    // value is not parsed as a URL, so malformed text passes through.
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;
    // Optional like ResponseURL: null when absent and omitted when null.
    @XmlAttribute(name = "TokenId")
    protected String tokenId;
    // A plain string rather than a boolean, so no conversion or checking happens. Whatever text
    // arrives is stored as is, and callers compare strings.
    @XmlAttribute(name = "EnableNtf", required = true)
    protected String enableNtf;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the appId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Sets the value of the appId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAppId(String value) {
        this.appId = value;
    }

    /**
     * Gets the value of the messageId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the value of the messageId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessageId(String value) {
        this.messageId = value;
    }

    /**
     * Gets the value of the confRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfRef() {
        return confRef;
    }

    /**
     * Sets the value of the confRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfRef(String value) {
        this.confRef = value;
    }

    /**
     * Gets the value of the modPin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModPin() {
        return modPin;
    }

    /**
     * Sets the value of the modPin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModPin(String value) {
        this.modPin = value;
    }

    /**
     * Gets the value of the responseURL property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseURL() {
        return responseURL;
    }

    /**
     * Sets the value of the responseURL property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseURL(String value) {
        this.responseURL = value;
    }

    /**
     * Gets the value of the tokenId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Sets the value of the tokenId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTokenId(String value) {
        this.tokenId = value;
    }

    /**
     * Gets the value of the enableNtf property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnableNtf() {
        return enableNtf;
    }

    /**
     * Sets the value of the enableNtf property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnableNtf(String value) {
        this.enableNtf = value;
    }

}
