/*
 * JAXB binding for an Arka_RspOk element holding only its MessageId attribute; the element's type
 * alone marks a posted command as accepted.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Arka_RspOk")
public class ArkaRspOk {

    @XmlAttribute(name = "MessageId", required = true)
    protected String messageId;
}
