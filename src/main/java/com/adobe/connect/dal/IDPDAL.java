package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

/** The identity provider settings kept on the current account's fields. */
public class IDPDAL {
    /** The account's identity provider id; NoData when it has none. */
    public static Id getIdpIDFromAclField(Context ctx) throws Exception {
        return com.adobe.connect.idp.DAL.getIdpIDFromAclField(ctx);
    }

    /** The provider behind the account's federating IdP; NoData when none is recorded. */
    public static String getIdpEndProviderNameFromAclField(Context ctx) throws Exception {
        return com.adobe.connect.idp.DAL.getIdpEndProviderNameFromAclField(ctx);
    }
}
