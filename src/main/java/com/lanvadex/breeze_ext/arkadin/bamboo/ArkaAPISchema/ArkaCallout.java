/*
 * JAXB binding for the Arka_Callout root element, which carries one required PhoneNum child
 * element and seven attributes, four of them marked required. Field access means JAXB fills and
 * reads the protected fields directly. The getter and setter pairs are plain pass-throughs with no
 * validation or defaulting.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists only phoneNum because attributes have no order in XML; it fixes the sequence of
 * child elements, of which this type has one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "phoneNum"
})
@XmlRootElement(name = "Arka_Callout")
public class ArkaCallout {
    // The nested PhoneNum object is marshalled as a child element named PhoneNum. Nothing in this
    // class stops the field from being null despite the required flag.
    @XmlElement(name = "PhoneNum", required = true)
    protected PhoneNum phoneNum;
    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    // TokenId, ResponseURL and ParticipantName are optional; when their fields are null JAXB
    // writes no attribute at all.
    @XmlAttribute(name = "TokenId")
    protected String tokenId;
    @XmlAttribute(name = "ResponseURL")
    protected String responseURL;
    @XmlAttribute(name = "CalloutId", required = true)
    protected String calloutId;
    @XmlAttribute(name = "ParticipantType", required = true)
    protected String participantType;
    @XmlAttribute(name = "ParticipantName")
    protected String participantName;
    @XmlAttribute(name = "ConfId", required = true)
    protected String confId;

    public PhoneNum getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(PhoneNum value) {
        this.phoneNum = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String value) {
        this.tokenId = value;
    }

    public String getResponseURL() {
        return responseURL;
    }

    public void setResponseURL(String value) {
        this.responseURL = value;
    }

    public String getCalloutId() {
        return calloutId;
    }

    public void setCalloutId(String value) {
        this.calloutId = value;
    }

    public String getParticipantType() {
        return participantType;
    }

    public void setParticipantType(String value) {
        this.participantType = value;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String value) {
        this.participantName = value;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String value) {
        this.confId = value;
    }

}
