/*
 * JAXB binding for an Arka_RspCallout element, read from its MessageId and Result attributes
 * straight into fields through field access; both come back as the raw attribute strings, or null
 * when absent.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_RspCallout")
public class ArkaRspCallout {

    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
    @XmlAttribute(name = "Result", required = true)
    protected String result;

    public String getMessageId() {
        return messageId;
    }

    public String getResult() {
        return result;
    }
}
