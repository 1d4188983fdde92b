package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Classe Java pour anonymous complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="MessageId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="TokenId" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ResponseURL" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ConfId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "Arka_UnSubscribeConference")
public class ArkaUnSubscribeConference {

	// Maps the element's text content. Only this field is in propOrder because XML attributes have
	// no order. With field access, JAXB reads and writes the fields directly and never calls the
	// getters and setters below.
	@XmlValue
	protected String value;
	// Required only in the schema sense. Without a Schema set on the unmarshaller, a missing
	// MessageId is not rejected and this field stays null.
	@XmlAttribute(name = "MessageId", required = true)
	protected String messageId;
	// Optional. It is null when the attribute is absent, and a null value is left out when
	// marshalling.
	@XmlAttribute(name = "TokenId")
	protected String tokenId;
	// Optional like TokenId. Null means the attribute is omitted.
	@XmlAttribute(name = "ResponseURL")
	protected String responseURL;
	// Required in the schema, together with MessageId. The same note about missing attributes
	// applies.
	@XmlAttribute(name = "ConfId", required = true)
	protected String confId;

	/**
	 * Obtient la valeur de la propriété value.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Définit la valeur de la propriété value.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Obtient la valeur de la propriété messageId.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Définit la valeur de la propriété messageId.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMessageId(String value) {
		this.messageId = value;
	}

	/**
	 * Obtient la valeur de la propriété tokenId.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTokenId() {
		return tokenId;
	}

	/**
	 * Définit la valeur de la propriété tokenId.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTokenId(String value) {
		this.tokenId = value;
	}

	/**
	 * Obtient la valeur de la propriété responseURL.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getResponseURL() {
		return responseURL;
	}

	/**
	 * Définit la valeur de la propriété responseURL.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setResponseURL(String value) {
		this.responseURL = value;
	}

	/**
	 * Obtient la valeur de la propriété confId.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getConfId() {
		return confId;
	}

	/**
	 * Définit la valeur de la propriété confId.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setConfId(String value) {
		this.confId = value;
	}

}
