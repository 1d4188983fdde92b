/*
 * An immutable value for one dial-in number. Equality and hashing use only number, location and
 * type. Two numbers that differ only in tollFree therefore count as the same entry in sets and
 * maps.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.Objects;

/** A dial-in number shown to users; location is a label or a "{field}" placeholder. */
public class ConferenceNumber {
    private final String confNumber;
    private final String location;
    private final NumberType numberType;
    private final Boolean tollFree;

    public ConferenceNumber(String confNumber, String location, NumberType numberType) {
        // tollFree is derived from the type, and only TOLL_FREE gives true. For example,
        // NATIONAL_TOLL_FREE gives false unless the four-argument constructor sets it.
        this(confNumber, location, numberType, numberType == NumberType.TOLL_FREE);
    }

    public ConferenceNumber(String confNumber, String location, NumberType numberType, Boolean tollFree) {
        this.confNumber = confNumber;
        this.location = location;
        this.numberType = numberType;
        this.tollFree = tollFree;
    }

    public String getConfNumber() {
        return confNumber;
    }

    public String getLocation() {
        return location;
    }

    public NumberType getNumberType() {
        return numberType;
    }

    /**
     * This is boxed, so the four-argument constructor can leave it null.
     */
    public Boolean isTollFree() {
        return tollFree;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConferenceNumber)) {
            return false;
        }
        ConferenceNumber n = (ConferenceNumber) o;
        return Objects.equals(confNumber, n.confNumber) && Objects.equals(location, n.location) && numberType == n.numberType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(confNumber, location, numberType);
    }
}
