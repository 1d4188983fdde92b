/*
 * Holds one account's identity-provider settings. The issuer and sign-in URL are read from the row
 * once, at construction. The signing certificate is read from its PEM file on every getCertificate
 * call, so a replaced file takes effect without rebuilding this object. Any failure throws a
 * SAMLException naming the account and path: a missing or unreadable file, a bad PEM, or a
 * certificate that isn't X.509.
 */
package com.lanvadex.okta.client;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.SAMLIDPProvider;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

/**
 * An account's identity provider: issuer (entity-id) and sign-in URL from PPS_SAML_IDP; its signing
 * certificate from the PEM file KEYS_PATH/saml-idp-&lt;account-id&gt;.pem.
 */
public class IdPConfig {
    private final String accountId, entityId, loginUrl;

    public IdPConfig(String accountId, Row idpDetail) throws Exception {
        this.accountId = accountId;
        this.entityId = idpDetail.getString(SAMLIDPProvider.ENTITY_ID);
        this.loginUrl = idpDetail.getString(SAMLIDPProvider.LOGIN_URL);
    }

    public String getAccountId() { return accountId; }
    public String getEntityId() { return entityId; }
    public String getLoginUrl() { return loginUrl; }

    public X509Certificate getCertificate() throws SAMLException {
        File f = new File(ConfigProperty.keysPath, "saml-idp-" + accountId + ".pem");
        try {
            return (X509Certificate) SAMLUtils.getCertificateFromPEM(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new SAMLException("No identity provider certificate for account " + accountId + " (" + f + ")", e);
        }
    }
}
