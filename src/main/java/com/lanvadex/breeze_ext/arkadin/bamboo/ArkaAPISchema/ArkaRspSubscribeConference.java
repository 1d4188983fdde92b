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
 * Field access binds every non-static, non-transient field, so adding one changes the XML. The
 * empty type name means this class maps only through its root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Arka_RspSubscribeConference")
public class ArkaRspSubscribeConference {

    // The element text maps here. Because a value field exists, every other bound field must be an
    // attribute, so child elements cannot be added.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    // The required flags in this class only shape a generated schema. Without schema validation,
    // any missing attribute simply leaves its field null.
    @XmlAttribute(name = "Result", required = true)
    protected String result;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;
    // The flags, counts and states are all plain Strings, so unmarshalling accepts any text and
    // never fails on a bad value. A caller reading IsLocked must decide itself which texts count
    // as true.
    @XmlAttribute(name = "IsLocked", required = true)
    protected String isLocked;
    // Turning this into a number is left to the caller. For example, Integer.parseInt turns "12"
    // into 12 but throws NumberFormatException on empty or non-numeric text.
    @XmlAttribute(name = "NumAttendees", required = true)
    protected String numAttendees;
    @XmlAttribute(name = "IsQandA", required = true)
    protected String isQandA;
    @XmlAttribute(name = "RecordingState", required = true)
    protected String recordingState;
    @XmlAttribute(name = "IsAlive", required = true)
    protected String isAlive;
    @XmlAttribute(name = "IsCalloutAllowed", required = true)
    protected String isCalloutAllowed;
    // Attributes with no typed field above are kept here instead of dropped. The map is
    // initialised, so the getter never returns null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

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
     * Obtiene el valor de la propiedad isLocked.
     * 
     */
    public String getIsLocked() {
        return isLocked;
    }

    /**
     * Define el valor de la propiedad isLocked.
     * 
     */
    public void setIsLocked(String value) {
        this.isLocked = value;
    }

    /**
     * Obtiene el valor de la propiedad numAttendees.
     * 
     */
    public String getNumAttendees() {
        return numAttendees;
    }

    /**
     * Define el valor de la propiedad numAttendees.
     * 
     */
    public void setNumAttendees(String value) {
        this.numAttendees = value;
    }

    /**
     * Obtiene el valor de la propiedad isQandA.
     * 
     */
    public String getIsQandA() {
        return isQandA;
    }

    /**
     * Define el valor de la propiedad isQandA.
     * 
     */
    public void setIsQandA(String value) {
        this.isQandA = value;
    }

    /**
     * Obtiene el valor de la propiedad recordingState.
     * 
     */
    public String getRecordingState() {
        return recordingState;
    }

    /**
     * Define el valor de la propiedad recordingState.
     * 
     */
    public void setRecordingState(String value) {
        this.recordingState = value;
    }

    /**
     * Obtiene el valor de la propiedad isAlive.
     * 
     */
    public String getIsAlive() {
        return isAlive;
    }

    /**
     * Define el valor de la propiedad isAlive.
     * 
     */
    public void setIsAlive(String value) {
        this.isAlive = value;
    }

    /**
     * Obtiene el valor de la propiedad isCalloutAllowed.
     * 
     */
    public String getIsCalloutAllowed() {
        return isCalloutAllowed;
    }

    /**
     * Define el valor de la propiedad isCalloutAllowed.
     * 
     */
    public void setIsCalloutAllowed(String value) {
        this.isCalloutAllowed = value;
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
