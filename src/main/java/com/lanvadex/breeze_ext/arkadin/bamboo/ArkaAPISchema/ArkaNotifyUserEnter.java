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
 * Maps the Arka_NotifyUserEnter element. With FIELD access JAXB reads and writes the fields
 * directly, so the getters and setters below are never called during marshalling or unmarshalling.
 * Any logic added to them would be bypassed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_NotifyUserEnter")
public class ArkaNotifyUserEnter {

    // Holds the element's text content. Once a class has an @XmlValue property, JAXB allows only
    // attributes beside it, so adding a child-element field here would make the JAXB context fail
    // to build.
    @XmlValue
    protected String value;
    // The required flag only shapes the generated schema. When unmarshalling without schema
    // validation, a missing attribute just leaves the field null, so callers must null-check every
    // attribute below.
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    @XmlAttribute(name = "UserId", required = true)
    protected String userId;
    // CalloutId is the only optional attribute in this message. When it is absent the field stays
    // null, and a null value is left out when marshalling.
    @XmlAttribute(name = "CalloutId")
    protected String calloutId;
    @XmlAttribute(name = "ParticipantType", required = true)
    protected String participantType;
    @XmlAttribute(name = "UserName", required = true)
    protected String userName;
    @XmlAttribute(name = "UserNumber", required = true)
    protected String userNumber;
    @XmlAttribute(name = "ConnectionDate", required = true)
    protected String connectionDate;
    // IsMuted, IsHoldOn and SubConferenceIndex are kept as raw strings. Turning them into booleans
    // or numbers is up to the caller.
    @XmlAttribute(name = "IsMuted", required = true)
    protected String isMuted;
    @XmlAttribute(name = "SubConferenceIndex", required = true)
    protected String subConferenceIndex;
    @XmlAttribute(name = "IsHoldOn", required = true)
    protected String isHoldOn;
    // Collects every attribute not named above, keyed by its qualified name, so extra attributes
    // are carried through unmarshal and marshal instead of being dropped. The map is created with
    // the object, so it is never null.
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
     * Obtiene el valor de la propiedad userId.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Define el valor de la propiedad userId.
     */
    public void setUserId(String value) {
        this.userId = value;
    }

    /**
     * Obtiene el valor de la propiedad calloutId.
     */
    public String getCalloutId() {
        return calloutId;
    }

    /**
     * Define el valor de la propiedad calloutId.
     */
    public void setCalloutId(String value) {
        this.calloutId = value;
    }

    /**
     * Obtiene el valor de la propiedad participantType.
     */
    public String getParticipantType() {
        return participantType;
    }

    /**
     * Define el valor de la propiedad participantType.
     */
    public void setParticipantType(String value) {
        this.participantType = value;
    }

    /**
     * Obtiene el valor de la propiedad userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Define el valor de la propiedad userName.
     * 
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Obtiene el valor de la propiedad userNumber.
     */
    public String getUserNumber() {
        return userNumber;
    }

    /**
     * Define el valor de la propiedad userNumber.
     * 
     */
    public void setUserNumber(String value) {
        this.userNumber = value;
    }

    /**
     * Obtiene el valor de la propiedad connectionDate.
     */
    public String getConnectionDate() {
        return connectionDate;
    }

    /**
     * Define el valor de la propiedad connectionDate.
     */
    public void setConnectionDate(String value) {
        this.connectionDate = value;
    }

    /**
     * Obtiene el valor de la propiedad isMuted.
     */
    public String getIsMuted() {
        return isMuted;
    }

    /**
     * Define el valor de la propiedad isMuted.
     * 
     */
    public void setIsMuted(String value) {
        this.isMuted = value;
    }

    /**
     * Obtiene el valor de la propiedad subConferenceIndex.
     */
    public String getSubConferenceIndex() {
        return subConferenceIndex;
    }

    /**
     * Define el valor de la propiedad subConferenceIndex.
     * 
     */
    public void setSubConferenceIndex(String value) {
        this.subConferenceIndex = value;
    }

    /**
     * Obtiene el valor de la propiedad isHoldOn.
     */
    public String getIsHoldOn() {
        return isHoldOn;
    }

    /**
     * Define el valor de la propiedad isHoldOn.
     *
     */
    public void setIsHoldOn(String value) {
        this.isHoldOn = value;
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
        // Returns the live map, not a copy. Entries put here are written out on the next marshal.
        return otherAttributes;
    }

}
