/*
 * Subclasses ConferenceNumber to add a copying helper.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.NumberType;

public class ConfNumber extends ConferenceNumber {

	public ConfNumber(String confNumber, String location, NumberType numType,
			Boolean isTollFree) {
		super(confNumber, location, numType, isTollFree);
	}

	/**
	 * With toAdd true the copy's location gets braces, e.g. Paris becomes {Paris}; other fields
	 * copy unchanged.
	 */
	public ConfNumber copy(boolean toAdd) {
		return new ConfNumber(this.getConfNumber(),
				toAdd ? "{" + this.getLocation() + "}" : this.getLocation(),
				this.getNumberType(), this.isTollFree());
	}

}
