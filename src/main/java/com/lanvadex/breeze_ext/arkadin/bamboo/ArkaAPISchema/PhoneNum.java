package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{}Extension"/>
 *         &lt;element ref="{}LocalNumber"/>
 *         &lt;element ref="{}CountryCode"/>
 *         &lt;element ref="{}AreaCode"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countryCodeOrAreaCodeOrLocalNumber" })
@XmlRootElement(name = "PhoneNum")
public class PhoneNum {

	// Holds the parts in document order. The choice is unbounded with minOccurs 0, so any part may
	// repeat, come in any order, or be missing. Read getName() on each entry to know which part it
	// is.
	@XmlElementRefs({ @XmlElementRef(name = "Extension", type = JAXBElement.class),
			@XmlElementRef(name = "LocalNumber", type = JAXBElement.class),
			@XmlElementRef(name = "CountryCode", type = JAXBElement.class),
			@XmlElementRef(name = "AreaCode", type = JAXBElement.class) })
	protected List<JAXBElement<String>> countryCodeOrAreaCodeOrLocalNumber;

	/**
	 * Gets the value of the countryCodeOrAreaCodeOrLocalNumber property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the countryCodeOrAreaCodeOrLocalNumber
	 * property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCountryCodeOrAreaCodeOrLocalNumber().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link JAXBElement }
	 * {@code <}{@link String }{@code >}
	 * {@link JAXBElement }{@code <}{@link String }{@code >}
	 * {@link JAXBElement }{@code <}{@link String }{@code >}
	 * {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 * 
	 */
	public List<JAXBElement<String>> getCountryCodeOrAreaCodeOrLocalNumber() {
		// Created on first access, so a new PhoneNum, or an unmarshalled one with no parts, still
		// returns an empty list. After this call the list is never null. Callers add and remove
		// parts through this live list, since there is no setter.
		if (countryCodeOrAreaCodeOrLocalNumber == null) {
			countryCodeOrAreaCodeOrLocalNumber = new ArrayList<JAXBElement<String>>();
		}
		return this.countryCodeOrAreaCodeOrLocalNumber;
	}

}
