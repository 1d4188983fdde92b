package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Maps Arka_RspGetNotifications. The element carries MessageId and Result attributes plus a
 * sequence of notification child elements of mixed kinds, all kept in one list in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose"
})
@XmlRootElement(name = "Arka_RspGetNotifications")
public class ArkaRspGetNotifications {

    // Each child element's name selects its Java type, so the list holds instances of the eight
    // classes named here and callers must check the type of each item. Child elements with other
    // names are not bound into this list. A new notification kind needs its own entry here.
    @XmlElements({
        @XmlElement(name = "Arka_NotifyConferenceArrival", type = ArkaNotifyConferenceArrival.class),
        @XmlElement(name = "Arka_NotifyConferenceChange", type = ArkaNotifyConferenceChange.class),
        @XmlElement(name = "Arka_NotifyConferenceClose", type = ArkaNotifyConferenceClose.class),
        @XmlElement(name = "Arka_NotifyUserEnter", type = ArkaNotifyUserEnter.class),
        @XmlElement(name = "Arka_NotifyUserChange", type = ArkaNotifyUserChange.class),
        @XmlElement(name = "Arka_NotifyUserLeave", type = ArkaNotifyUserLeave.class),
        @XmlElement(name = "Arka_NotifyMFDigits", type = ArkaNotifyMFDigits.class),
        @XmlElement(name = "Arka_NotifyTalkInd", type = ArkaNotifyTalkInd.class)
    })
    protected List<Object> arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "Result", required = true)
    protected String result;
    // Attributes not bound above are kept here by qualified name. The map is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ArkaNotifyConferenceArrival }
     * {@link ArkaNotifyMFDigits }
     * {@link ArkaNotifyUserEnter }
     * {@link ArkaNotifyConferenceClose }
     * {@link ArkaNotifyUserLeave }
     * {@link ArkaNotifyConferenceChange }
     * {@link ArkaNotifyUserChange }
     * {@link ArkaNotifyTalkInd }
     * 
     * 
     */
    public List<Object> getArkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose() {
        // The field can still be null after unmarshalling a response with no notification
        // children. Creating the list on first read means callers never see null and can add items
        // directly.
        if (arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose == null) {
            arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose = new ArrayList<Object>();
        }
        // Returns the live list, not a snapshot. Items added to it are marshalled with this
        // object.
        return this.arkaNotifyConferenceArrivalOrArkaNotifyConferenceChangeOrArkaNotifyConferenceClose;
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
