package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;choice maxOccurs="unbounded" minOccurs="0">
 *     &lt;element ref="Arka_SubscribeConference"/>
 *     &lt;element ref="Arka_RspSubscribeConference"/>
 *     &lt;element ref="Arka_Mute"/>
 *     &lt;element ref="Arka_RspMute"/>
 *     &lt;element ref="Arka_UnMute"/>
 *     &lt;element ref="Arka_RspUnMute"/>
 *     &lt;element ref="Arka_MuteAll"/>
 *     &lt;element ref="Arka_RspMuteAll"/>
 *     &lt;element ref="Arka_UnMuteAll"/>
 *     &lt;element ref="Arka_RspUnMuteAll"/>
 *     &lt;element ref="Arka_HoldOn"/>
 *     &lt;element ref="Arka_RspHoldOn"/>
 *     &lt;element ref="Arka_HoldOnAll"/>
 *     &lt;element ref="Arka_RspHoldOnAll"/>
 *     &lt;element ref="Arka_HoldOff"/>
 *     &lt;element ref="Arka_RspHoldOff"/>
 *     &lt;element ref="Arka_HoldOffAll"/>
 *     &lt;element ref="Arka_RspHoldOffAll"/>
 *     &lt;element ref="Arka_Callout"/>
 *     &lt;element ref="Arka_RspCallout"/>
 *     &lt;element ref="Arka_Drop"/>
 *     &lt;element ref="Arka_RspDrop"/>
 *     &lt;element ref="Arka_DropAll"/>
 *     &lt;element ref="Arka_RspDropAll"/>
 *     &lt;element ref="Arka_LockConference"/>
 *     &lt;element ref="Arka_RspLockConference"/>
 *     &lt;element ref="Arka_UnLockConference"/>
 *     &lt;element ref="Arka_RspUnLockConference"/>
 *     &lt;element ref="Arka_StartRecordingConference"/>
 *     &lt;element ref="Arka_RspStartRecordingConference"/>
 *     &lt;element ref="Arka_StopRecordingConference"/>
 *     &lt;element ref="Arka_RspStopRecordingConference"/>
 *     &lt;element ref="Arka_PauseRecordingConference"/>
 *     &lt;element ref="Arka_RspPauseRecordingConference"/>
 *     &lt;element ref="Arka_EnableTalkIndicator"/>
 *     &lt;element ref="Arka_RspEnableTalkIndicator"/>
 *     &lt;element ref="Arka_DisableTalkIndicator"/>
 *     &lt;element ref="Arka_RspDisableTalkIndicator"/>
 *     &lt;element ref="Arka_ToSubConference"/>
 *     &lt;element ref="Arka_RspToSubConference"/>
 *     &lt;element ref="Arka_ToMainConference"/>
 *     &lt;element ref="Arka_RspToMainConference"/>
 *     &lt;element ref="Arka_UnSubscribeConference"/>
 *     &lt;element ref="Arka_RspUnSubscribeConference"/>
 *     &lt;element ref="Arka_NotifyConferenceArrival"/>
 *     &lt;element ref="Arka_NotifyConferenceChange"/>
 *     &lt;element ref="Arka_NotifyConferenceClose"/>
 *     &lt;element ref="Arka_NotifyUserEnter"/>
 *     &lt;element ref="Arka_NotifyUserChange"/>
 *     &lt;element ref="Arka_NotifyUserLeave"/>
 *     &lt;element ref="Arka_NotifyMFDigits"/>
 *     &lt;element ref="Arka_NotifyTalkInd"/>
 *     &lt;element ref="Arka_KeepAlive"/>
 *     &lt;element ref="Arka_RspKeepAlive"/>
 *   &lt;/choice>
 *   &lt;attribute name="MessageId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute"
})
@XmlRootElement(name = "Arka_Trans")
public class ArkaTrans {

    // Maps each element name to one class in both directions. Reading picks the class from the
    // element name, and writing picks the element name from the object's class. That second
    // direction works only because each class appears once in this list. Children of all kinds
    // share the one list in document order.
    @XmlElements({
        // These names are used when the object sits inside Arka_Trans. Each matches the class's
        // own root element name, so renaming one side without the other makes nested and
        // standalone forms differ.
        @XmlElement(name = "Arka_SubscribeConference", type = ArkaSubscribeConference.class),
        @XmlElement(name = "Arka_RspSubscribeConference", type = ArkaRspSubscribeConference.class),
        @XmlElement(name = "Arka_Mute", type = ArkaMute.class),
        @XmlElement(name = "Arka_RspMute", type = ArkaRspMute.class),
        @XmlElement(name = "Arka_UnMute", type = ArkaUnMute.class),
        @XmlElement(name = "Arka_RspUnMute", type = ArkaRspUnMute.class),
        @XmlElement(name = "Arka_MuteAll", type = ArkaMuteAll.class),
        @XmlElement(name = "Arka_RspMuteAll", type = ArkaRspMuteAll.class),
        @XmlElement(name = "Arka_UnMuteAll", type = ArkaUnMuteAll.class),
        @XmlElement(name = "Arka_RspUnMuteAll", type = ArkaRspUnMuteAll.class),
        @XmlElement(name = "Arka_HoldOn", type = ArkaHoldOn.class),
        @XmlElement(name = "Arka_RspHoldOn", type = ArkaRspHoldOn.class),
        @XmlElement(name = "Arka_HoldOnAll", type = ArkaHoldOnAll.class),
        @XmlElement(name = "Arka_RspHoldOnAll", type = ArkaRspHoldOnAll.class),
        @XmlElement(name = "Arka_HoldOff", type = ArkaHoldOff.class),
        @XmlElement(name = "Arka_RspHoldOff", type = ArkaRspHoldOff.class),
        @XmlElement(name = "Arka_HoldOffAll", type = ArkaHoldOffAll.class),
        @XmlElement(name = "Arka_RspHoldOffAll", type = ArkaRspHoldOffAll.class),
        @XmlElement(name = "Arka_Callout", type = ArkaCallout.class),
        @XmlElement(name = "Arka_RspCallout", type = ArkaRspCallout.class),
        @XmlElement(name = "Arka_Drop", type = ArkaDrop.class),
        @XmlElement(name = "Arka_RspDrop", type = ArkaRspDrop.class),
        @XmlElement(name = "Arka_DropAll", type = ArkaDropAll.class),
        @XmlElement(name = "Arka_RspDropAll", type = ArkaRspDropAll.class),
        @XmlElement(name = "Arka_LockConference", type = ArkaLockConference.class),
        @XmlElement(name = "Arka_RspLockConference", type = ArkaRspLockConference.class),
        @XmlElement(name = "Arka_UnLockConference", type = ArkaUnLockConference.class),
        @XmlElement(name = "Arka_RspUnLockConference", type = ArkaRspUnLockConference.class),
        @XmlElement(name = "Arka_StartRecordingConference", type = ArkaStartRecordingConference.class),
        @XmlElement(name = "Arka_RspStartRecordingConference", type = ArkaRspStartRecordingConference.class),
        @XmlElement(name = "Arka_StopRecordingConference", type = ArkaStopRecordingConference.class),
        @XmlElement(name = "Arka_RspStopRecordingConference", type = ArkaRspStopRecordingConference.class),
        @XmlElement(name = "Arka_PauseRecordingConference", type = ArkaPauseRecordingConference.class),
        @XmlElement(name = "Arka_RspPauseRecordingConference", type = ArkaRspPauseRecordingConference.class),
        @XmlElement(name = "Arka_EnableTalkIndicator", type = ArkaEnableTalkIndicator.class),
        @XmlElement(name = "Arka_RspEnableTalkIndicator", type = ArkaRspEnableTalkIndicator.class),
        @XmlElement(name = "Arka_DisableTalkIndicator", type = ArkaDisableTalkIndicator.class),
        @XmlElement(name = "Arka_RspDisableTalkIndicator", type = ArkaRspDisableTalkIndicator.class),
        @XmlElement(name = "Arka_ToSubConference", type = ArkaToSubConference.class),
        @XmlElement(name = "Arka_RspToSubConference", type = ArkaRspToSubConference.class),
        @XmlElement(name = "Arka_ToMainConference", type = ArkaToMainConference.class),
        @XmlElement(name = "Arka_RspToMainConference", type = ArkaRspToMainConference.class),
        @XmlElement(name = "Arka_UnSubscribeConference", type = ArkaUnSubscribeConference.class),
        @XmlElement(name = "Arka_RspUnSubscribeConference", type = ArkaRspUnSubscribeConference.class),
        @XmlElement(name = "Arka_NotifyConferenceArrival", type = ArkaNotifyConferenceArrival.class),
        @XmlElement(name = "Arka_NotifyConferenceChange", type = ArkaNotifyConferenceChange.class),
        @XmlElement(name = "Arka_NotifyConferenceClose", type = ArkaNotifyConferenceClose.class),
        @XmlElement(name = "Arka_NotifyUserEnter", type = ArkaNotifyUserEnter.class),
        @XmlElement(name = "Arka_NotifyUserChange", type = ArkaNotifyUserChange.class),
        @XmlElement(name = "Arka_NotifyUserLeave", type = ArkaNotifyUserLeave.class),
        @XmlElement(name = "Arka_NotifyMFDigits", type = ArkaNotifyMFDigits.class),
        @XmlElement(name = "Arka_NotifyTalkInd", type = ArkaNotifyTalkInd.class),
        @XmlElement(name = "Arka_KeepAlive", type = ArkaKeepAlive.class),
        @XmlElement(name = "Arka_RspKeepAlive", type = ArkaRspKeepAlive.class)
    })
    protected List<Object> arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute;
    // Required by the schema but enforced only when a schema is set on the unmarshaller. A null
    // value is omitted on marshalling. Nothing here ties it to the MessageId values of the
    // children.
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;

    /**
     * Gets the value of the arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ArkaSubscribeConference }
     * {@link ArkaRspSubscribeConference }
     * {@link ArkaMute }
     * {@link ArkaRspMute }
     * {@link ArkaUnMute }
     * {@link ArkaRspUnMute }
     * {@link ArkaMuteAll }
     * {@link ArkaRspMuteAll }
     * {@link ArkaUnMuteAll }
     * {@link ArkaRspUnMuteAll }
     * {@link ArkaHoldOn }
     * {@link ArkaRspHoldOn }
     * {@link ArkaHoldOnAll }
     * {@link ArkaRspHoldOnAll }
     * {@link ArkaHoldOff }
     * {@link ArkaRspHoldOff }
     * {@link ArkaHoldOffAll }
     * {@link ArkaRspHoldOffAll }
     * {@link ArkaCallout }
     * {@link ArkaRspCallout }
     * {@link ArkaDrop }
     * {@link ArkaRspDrop }
     * {@link ArkaDropAll }
     * {@link ArkaRspDropAll }
     * {@link ArkaLockConference }
     * {@link ArkaRspLockConference }
     * {@link ArkaUnLockConference }
     * {@link ArkaRspUnLockConference }
     * {@link ArkaStartRecordingConference }
     * {@link ArkaRspStartRecordingConference }
     * {@link ArkaStopRecordingConference }
     * {@link ArkaRspStopRecordingConference }
     * {@link ArkaPauseRecordingConference }
     * {@link ArkaRspPauseRecordingConference }
     * {@link ArkaEnableTalkIndicator }
     * {@link ArkaRspEnableTalkIndicator }
     * {@link ArkaDisableTalkIndicator }
     * {@link ArkaRspDisableTalkIndicator }
     * {@link ArkaToSubConference }
     * {@link ArkaRspToSubConference }
     * {@link ArkaToMainConference }
     * {@link ArkaRspToMainConference }
     * {@link ArkaUnSubscribeConference }
     * {@link ArkaRspUnSubscribeConference }
     * {@link ArkaNotifyConferenceArrival }
     * {@link ArkaNotifyConferenceChange }
     * {@link ArkaNotifyConferenceClose }
     * {@link ArkaNotifyUserEnter }
     * {@link ArkaNotifyUserChange }
     * {@link ArkaNotifyUserLeave }
     * {@link ArkaNotifyMFDigits }
     * {@link ArkaNotifyTalkInd }
     * {@link ArkaKeepAlive }
     * {@link ArkaRspKeepAlive }
     * 
     * 
     */
    public List<Object> getArkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute() {
        // The field can still be null here, either before any access or after unmarshalling an
        // Arka_Trans with no children. This check means the getter never returns null.
        if (arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute == null) {
            // An ArrayList keeps insertion order, which is the order children are written back out
            // on marshalling.
            arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute = new ArrayList<Object>();
        }
        // Returns the live list, not a copy. Adding or removing entries changes what the next
        // marshal produces. The list is an unsynchronized ArrayList, so concurrent changes need
        // outside locking.
        return this.arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute;
    }

    // Stores the caller's list itself, not a copy, so later changes to that list show up here.
    // Null is accepted, and the next get then replaces it with a new empty list. Entries of
    // classes not named in the list above have no element name mapping.
    public void setArkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute(List<Object> items) {
        this.arkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute = items;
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
        // Null until set or read from input that carries the attribute.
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

}
