package com.adobe.connectpro.telephony.adaptor;

/** Kind of a dial-in number. */
public enum NumberType {
    TOLL, TOLL_FREE, LOCAL, NATIONAL_FREE_PHONE, UNIVERSAL_FREE_PHONE, INTERNATIONAL_TOLL_FREE, NATIONAL_TOLL_FREE,
    NATIONAL_MOBILE_TOLL_FREE, INTERNATIONAL_TOLL_FREE_MOBILE;

    /** Reads a provider's phone type ("Toll Free", "toll-free", "TOLL_FREE"); an unknown type is a toll number. */
    public static NumberType valueOfCustom(String type) {
        try {
            return valueOf(type.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "_"));
        } catch (IllegalArgumentException e) {
            return TOLL;
        }
    }
}
