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
 * Notifies the client on conference arrival.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_NotifyConferenceArrival")
public class ArkaNotifyConferenceArrival {

    // JAXB binds the fields directly, so any accessor logic is skipped. The element text goes
    // here. With @XmlValue, all other mapped fields must be attributes.
    @XmlValue
    protected String value;
    // All seven typed attributes are marked required in the schema only. Without validation, any
    // of them may arrive as null.
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    // IsLocked is kept as raw text with no boolean conversion. Callers must parse it and handle
    // null or unexpected spellings.
    @XmlAttribute(name = "IsLocked", required = true)
    protected String isLocked;
    // NumAttendees is also raw text. A caller must parse it and handle null or a non-numeric
    // value; Integer.parseInt throws NumberFormatException on text that isn't a number.
    @XmlAttribute(name = "NumAttendees", required = true)
    protected String numAttendees;
    // IsQandA is raw text like IsLocked and is not converted to a boolean.
    @XmlAttribute(name = "IsQandA", required = true)
    protected String isQandA;
    // MaxSubConferences is raw text. Parse it and check for null before using it as a count.
    @XmlAttribute(name = "MaxSubConferences", required = true)
    protected String maxSubConferences;
    // RecordingState is raw text with no enum mapping, so unexpected states pass through
    // unchanged.
    @XmlAttribute(name = "RecordingState", required = true)
    protected String recordingState;
    // Unmatched attributes are kept here by QName and written back on marshal, so they survive a
    // round trip. The map is initialised here and has no setter, so it is never null. HashMap
    // gives no fixed output order.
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
     * Gets the value of the isLocked property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIsLocked() {
        return isLocked;
    }

    /**
     * Sets the value of the isLocked property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsLocked(String value) {
        this.isLocked = value;
    }

    /**
     * Gets the value of the numAttendees property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumAttendees() {
        return numAttendees;
    }

    /**
     * Sets the value of the numAttendees property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumAttendees(String value) {
        this.numAttendees = value;
    }

    /**
     * Gets the value of the isQandA property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIsQandA() {
        return isQandA;
    }

    /**
     * Sets the value of the isQandA property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsQandA(String value) {
        this.isQandA = value;
    }

    /**
     * Gets the value of the maxSubConferences property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxSubConferences() {
        return maxSubConferences;
    }

    /**
     * Sets the value of the maxSubConferences property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxSubConferences(String value) {
        this.maxSubConferences = value;
    }

    /**
     * Gets the value of the recordingState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRecordingState() {
        return recordingState;
    }

    /**
     * Sets the value of the recordingState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRecordingState(String value) {
        this.recordingState = value;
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
