/*
 * Links an Outlook add-in user, proven by a Microsoft ID token, to a Connect principal and issues
 * the add-in an internal JWT. The first getTokenForOutlook binds the current user to the token's
 * Microsoft identity, stored in the ms-login ACL field. The second finds the principal already
 * bound to that identity. removeTokenForOutlook unbinds every principal holding the identity and
 * dispatches logout. getEmailFromToken chooses the configured or per-account on-prem client and
 * tenant ids, and validateTokenAndGetEmail checks the token against Microsoft's published keys.
 * Issued tokens carry typ CPS and client outlookAddIn, which JwtAuthHandler accepts for later
 * logins.
 */
package com.adobe.connect.outlook;

import adobe.sqlserver.externals.com.fasterxml.jackson.databind.ObjectMapper;

import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.jwt.JWebToken;
import com.adobe.connect.jwt.JwtData;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutlookAuthHandler {
    private static final Logger logger = LogManager.getLogger(OutlookAuthHandler.class);
    /**
     * The tenantId and appId placeholders are replaced by plain text substitution, with no
     * encoding.
     */
    private static final String MS_LOGIN_KEYS_URL = "https://login.microsoftonline.com/{tenantId}/discovery/keys?appid={appId}";
    /**
     * Built lazily by initialize on first use. It signs the issued tokens and also splits and
     * verifies the Microsoft tokens.
     */
    private static JWebToken jwtToken;

    private static void initialize() throws Exception {
        // Uses the same secret and number policy as JwtAuthHandler's parser, so tokens signed here
        // decode there with pid and aid as Long.
        jwtToken = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
                ConfigProperty.jwtInAuthSecret);
    }

    public static String getTokenForOutlook(Context ctx, String msIdToken, String login) throws Exception {
        if(msIdToken==null || login==null) {
            logger.info("Outlook Handler Exception: Ms id token is empty or login is empty");
            throw new StatusException.NoAccess.NoLogin();
        }

        if(jwtToken==null) initialize();
        Id accountId = ctx.getAccount();
        String email = getEmailFromToken(ctx, msIdToken);
        // Removes the identity from every principal in the account that holds it, and dispatches
        // logout, before it is set on the current user below. This keeps the update from leaving
        // the identity on two principals.
        removeTokenForOutlook(ctx, msIdToken);
        AclField aclField = new AclField(ctx.getUser(), FieldName.AF_MS_LOGIN);
        aclField.set(AclField.VALUE, email);
        ctx.update(aclField);

        // pid and aid come from the current context. The expiry is outlookTokenExpiry seconds from
        // now; for example, 3600 gives one hour.
        Map<String, Object> tokenDataMap = ImmutableMap.<String, Object>builder()
                .put("pid", ctx.getUser().getDatabaseId())
                .put("aid", accountId.getDatabaseId())
                .put("typ", "CPS")
                .put("client", "outlookAddIn")
                .build();
        return jwtToken.encode(JwtData.builder().data(tokenDataMap)
                .expiry(Instant.now().plusSeconds(ConfigProperty.outlookTokenExpiry)).build());
    }

    /**
     * Unlike the overload above, this one does not bind the current user; it looks up the
     * principal that already holds the token's identity.
     */
    public static String getTokenForOutlook(Context ctx, String msIdToken) throws Exception {
        if(msIdToken==null) {
            throw new StatusException.NoAccess.NoLogin();
        }

        if(jwtToken==null) initialize();
        Id accountId = ctx.getAccount();
        String email = getEmailFromToken(ctx, msIdToken);

        if(email==null || email.isEmpty()) {
            logger.info("Outlook Handler Exception: email is empty");
            throw new StatusException.NoAccess.NoLogin();
        }

        Id principalId;
        try {
            Rows rows = PrincipalDAL.getPrincipalIdByMSLoginAndAccountId(ctx, accountId, email);
            // Several principals holding one identity is treated as ambiguous: every binding is
            // removed and the request is refused.
            if( rows.toList().size()>1) {
                removeTokenForOutlook(ctx, msIdToken);
                throw new StatusException.NoAccess.NoLogin();
            }
            // Any failure in this block, from the lookup or from reading the row, is logged and
            // turned into NoLogin.
            principalId = rows.getRow().getId(Principal.ID);
        }
        catch (Exception e) {
            logger.info("Outlook Handler Exception: " + e.getMessage());
            throw new StatusException.NoAccess.NoLogin();
        }
        Map<String, Object> tokenDataMap = ImmutableMap.<String, Object>builder()
                .put("pid", principalId.getDatabaseId())
                .put("aid", ctx.getAccount().getDatabaseId())
                .put("typ", "CPS")
                .put("client", "outlookAddIn")
                .build();
        return jwtToken.encode(JwtData.builder().data(tokenDataMap)
                .expiry(Instant.now().plusSeconds(ConfigProperty.outlookTokenExpiry)).build());
    }

    /**
     * Unbinds the token's Microsoft identity from every principal in the current account, then
     * logs the session out.
     */
    public static void removeTokenForOutlook(Context ctx, String msIdToken) throws Exception {
        if(msIdToken==null) {
            throw new StatusException.NoAccess.NoLogin();
        }

        Id accountId = ctx.getAccount();

        String email = getEmailFromToken(ctx, msIdToken);

        if(email==null || email.isEmpty()) {
            logger.info("Outlook Handler Exception: Email found empty");
            throw new StatusException.NoAccess.NoLogin();
        }

        try {
            Rows emptyMsLoginId = PrincipalDAL.getPrincipalIdByMSLoginAndAccountId(ctx, accountId, email);
            // Clears every matching principal, not only the current user.
            for(Row r : emptyMsLoginId.toList()) {
                AclField aclField = new AclField(r.getId(Principal.ID), FieldName.AF_MS_LOGIN);
                aclField.setNull(AclField.VALUE);
                ctx.update(aclField);
            }
            // Logout runs through the action dispatcher with an empty request row, and only after
            // the bindings are cleared.
            ActionRequest req = new ActionRequest(Row.emptyRow(), ctx);
            ActionResponse res = new ActionResponse();
            ctx.dispatch("logout", req, res);
        }
        catch (Exception e) {
            // Any failure, including one from the dispatched logout, surfaces as NoLogin.
            logger.info("Outlook Handler Exception: " + e.getMessage());
            throw new StatusException.NoAccess.NoLogin();
        }
    }

    /** The Microsoft identity of a validated token, "tenant id/object id" (what ms-login holds); null when its audience, expiry or issuer does not fit. */
    public static String getEmailFromToken(Context ctx, String accessToken) throws Exception {
        // The configured client and tenant ids are the defaults. The account's ACL rows can
        // override both, but only when the enable-on-prem row among them is true.
        try {
            String clientId = ConfigProperty.outlookClientId;
            String tenantId = ConfigProperty.outlookTenantId;
            Id accountId = ctx.getAccount();

            try {

                Rows rows = PrincipalDAL.getOnPremOutlookAddinInfo( ctx, accountId);
                boolean enableOnPrem = false;
                String onPremClientId = clientId;
                String onPremTenantId = tenantId;

                // Rows may come in any order. Overrides are collected during the loop and applied
                // after it, so an enable row that follows the id rows still takes effect.
                Iterator<Row> iter = rows.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if(FieldName.AF_ENABLE_OUTLOOK_ON_PREM.equals(row.getString(AclField.FIELD_ID))) {
                        enableOnPrem = row.getBoolean(AclField.VALUE);
                    }
                    else if(FieldName.AF_OUTLOOK_ON_PREM_CLIENT_ID.equals(row.getString(AclField.FIELD_ID))) {
                        onPremClientId = row.getString(AclField.VALUE);
                    }
                    else if(FieldName.AF_OUTLOOK_ON_PREM_TENANT_ID.equals(row.getString(AclField.FIELD_ID))) {
                        onPremTenantId = row.getString(AclField.VALUE);
                    }
                }

                if(enableOnPrem) {
                    clientId = onPremClientId;
                    tenantId = onPremTenantId;
                }
            }
            catch (Exception e) {
                logger.info("Outlook Handler Exception: Exception while fetching on prem details " + e.getMessage());
                // Any error while reading the overrides falls back to the configured ids and
                // discards whatever was read before the error.
                clientId = ConfigProperty.outlookClientId;
                tenantId = ConfigProperty.outlookTenantId;
            }

            // An empty tenant uses Microsoft's multi-tenant "common" endpoint, which also relaxes
            // the tenant check in validateTokenAndGetEmail.
            if(tenantId==null || tenantId.length() == 0)
                tenantId = "common";


            // clientId is not null-checked here; a null throws, and the outer catch turns it into
            // NoLogin.
            clientId = clientId.trim();
            tenantId = tenantId.trim();

            return validateTokenAndGetEmail(accessToken, clientId, tenantId);
        }
        catch (Exception e) {
            // Errors such as a failed signature or an unreachable key endpoint become NoLogin,
            // while claim mismatches come back as null.
            logger.info("Outlook Handler Exception: " + e.getMessage());
            throw new StatusException.NoAccess.NoLogin();
        }
    }

    private static String validateTokenAndGetEmail(String token, String expectedAudience, String tenantId) throws Exception {
        // The helper is needed here only to split and decode the Microsoft token; its own secret
        // plays no part in this check.
        if(jwtToken==null) initialize();
        // Split the JWT into header, payload, and signature
        String[] decodedParts = jwtToken.decodeWithoutCheck(token);

        // Fetch the public keys from Microsoft's endpoint
        String jwksUrl = MS_LOGIN_KEYS_URL;
        // The key set is fetched on every call from the tenant's discovery endpoint, with the
        // client id as the app id; nothing is cached.
        jwksUrl = jwksUrl.replace("{tenantId}", tenantId).replace("{appId}", expectedAudience);
        URL url = new URL(jwksUrl);
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> jwks = mapper.readValue(new InputStreamReader(url.openStream()), Map.class);

        // Parse the header and payload
        Map<String, Object> header = mapper.readValue(decodedParts[0], Map.class);
        // Claims are parsed before the signature check, but none of them is relied on until that
        // check passes.
        Map<String, Object> payload = mapper.readValue(decodedParts[1], Map.class);


        // Ensure we have the right key ID
        String kid = header.get("kid").toString();
        // Picks the published key whose kid matches the token header. A missing match throws,
        // which the caller turns into NoLogin.
        Map<String, Object> jwk = ((List<Map<String, Object>>) jwks.get("keys")).stream()
                .filter(key -> kid.equals(key.get("kid")))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Key ID not found"));

        // n and e are the modulus and exponent in base64url. Passing signum 1 to BigInteger keeps
        // them positive even when the top bit is set.
        String n = (String) jwk.get("n");
        String e = (String) jwk.get("e");
        // Build the RSA public key from n and e

        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, Base64.getUrlDecoder().decode(n)),
                        new BigInteger(1, Base64.getUrlDecoder().decode(e))
                ));

        // Splits the token again without decoding, because the RS256 signature covers the encoded
        // header and payload, not their decoded JSON.
        decodedParts = jwtToken.splitToken(token);
        // Verify the token signature
        if (!jwtToken.verifySignature("SHA256withRSA", publicKey, decodedParts[0].getBytes(StandardCharsets.UTF_8),
                decodedParts[1].getBytes(StandardCharsets.UTF_8), Base64.getUrlDecoder().decode(decodedParts[2]))) {
            logger.info("Outlook Handler Exception: Unable to verify jwt token");
            // A bad signature throws, unlike the claim checks below, which return null.
            throw new StatusException.NoAccess.NoLogin();
        }
        // Validate the token's contents
        if(!payload.containsKey("aud") || !expectedAudience.equals(payload.get("aud"))) {
            logger.info("Outlook Handler Exception: payload does not contain authorized audience");
            return null;
        }
        if(payload.containsKey("exp")) {
            // exp is in epoch seconds, so the current time in milliseconds is divided by 1000. For
            // example, exp 1000 fails at 1001000 ms, since 1001 > 1000, and an exp equal to the
            // current second still passes.
            long expiryTime = Long.parseLong(payload.get("exp").toString());
            if(expiryTime < (new Date().getTime())/1000) {
                logger.info("Outlook Handler Exception: token is expired");
                return null;
            }
        }
        else {
            logger.info("Outlook Handler Exception: token is does not contain expiry");
            return null;
        }
        // The issuer must be Microsoft's for the token's own tenant (v2.0 or v1 form), and that tenant the configured
        // one unless it is "common"
        String tid = (String) payload.get("tid");
        Object iss = payload.get("iss");
        // The two accepted issuer strings, Microsoft's v2.0 form and its v1 form, are both built
        // from the token's own tid.
        boolean microsoftIssuer = ("https://login.microsoftonline.com/" + tid + "/v2.0").equals(iss) || ("https://sts.windows.net/" + tid + "/").equals(iss);
        // With a configured tenant, tid must match it ignoring case. With "common", any tenant
        // passes as long as the issuer fits its tid.
        if(tid == null || !microsoftIssuer || (!"common".equalsIgnoreCase(tenantId) && !tenantId.equalsIgnoreCase(tid))) {
            logger.info("Outlook Handler Exception: token is not issued by the configured tenant");
            return null;
        }

        // The user is mapped (ms-login) by the tenant and object ids, which do not change, not by the email,
        // preferred_username or upn claim, which the user or a directory may set
        String oid = (String) payload.get("oid");
        // For example, tid t1 and oid o1 give "t1/o1"; a token without oid gives null.
        return oid == null ? null : tid + "/" + oid;
    }
}
