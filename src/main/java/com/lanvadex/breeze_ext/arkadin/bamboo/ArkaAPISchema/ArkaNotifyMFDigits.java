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

/*
 * Notifies the client about user feedback in form of MF digits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_NotifyMFDigits")
public class ArkaNotifyMFDigits {

    // JAXB binds the fields, so the accessors play no part in the mapping. That includes the
    // differently cased getMFDigits. The element text goes here, and other fields must be
    // attributes.
    @XmlValue
    protected String value;
    // MessageId, ConfId, UserId and MFDigits are required only in the schema. Without validation,
    // any of them may be null.
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    @XmlAttribute(name = "UserId", required = true)
    protected String userId;
    // The XML name is MFDigits while the field is mfDigits. With field access, the annotation name
    // decides the mapping, not the field or getter name. The digits stay a string, so leading
    // zeros and non-digit characters are kept as received.
    @XmlAttribute(name = "MFDigits", required = true)
    protected String mfDigits;
    // Unmatched attributes are collected here by QName and written back on marshal. The map is
    // never null, has no setter, and is changed directly.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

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
     * Gets the value of the confId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfId() {
        return confId;
    }

    /**
     * Sets the value of the confId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfId(String value) {
        this.confId = value;
    }

    /**
     * Gets the value of the userId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the value of the userId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserId(String value) {
        this.userId = value;
    }

    /**
     * Gets the value of the mfDigits property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMFDigits() {
        return mfDigits;
    }

    /**
     * Sets the value of the mfDigits property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMFDigits(String value) {
        this.mfDigits = value;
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
