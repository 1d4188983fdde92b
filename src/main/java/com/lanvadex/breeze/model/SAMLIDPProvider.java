/*
 * Holds one account's identity provider settings in PPS_SAML_IDP, keyed by account-id. These are
 * the entity id, login url and sso domain, the service provider certificate and private key, flags
 * for on-demand user provisioning and auto redirect, and a disabled flag.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** An account's SAML identity provider, one row of PPS_SAML_IDP. */
public class SAMLIDPProvider extends Info
{
    private static final Fields fields = new Fields("PPS_SAML_IDP");

    /**
     * SP_PRIVATE_KEY is declared with addSensitiveString and SP_CERTIFICATE with addString, though
     * both take the same numbers, 0 and 16000.
     */
    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        ENTITY_ID = fields.addString("entity-id", 0, 1024),
        LOGIN_URL = fields.addString("login-url", 0, 2048),
        SSO_DOMAIN = fields.addString("sso-domain", 0, 255),
        SP_CERTIFICATE = fields.addString("sp-certificate", 0, 16000),
        SP_PRIVATE_KEY = fields.addSensitiveString("sp-private-key", 0, 16000),
        ON_DEMAND_USER_PROVISIONING = fields.addBoolean("on-demand-user-provisioning"),
        AUTO_REDIRECT = fields.addBoolean("auto-redirect"),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public SAMLIDPProvider() { }
    public SAMLIDPProvider(Row row) { super(row); }
    public SAMLIDPProvider(Context ctx, Row row) { super(ctx, row); }
    /**
     * Takes an account id, because account-id is this table's primary key.
     */
    public SAMLIDPProvider(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
