/*
 * Logs a servlet request's user in from a JWT, sent either as a Bearer authorization header or as
 * the jqp request parameter. initializeJwt must run first, with inbound JWT auth enabled, because
 * it builds the shared static parser; until then every login attempt returns false. The parser's
 * Gson decodes whole numbers as Long, and the casts of pid and aid to long depend on that. Two
 * payload shapes log a user in: typ BAMA or CPS carrying pid, and a BAMA token from the UPP
 * Connect Provisioner that names the user by login and account.
 */
package com.adobe.connect.jwt;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.APIRequestType;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;

import jakarta.servlet.http.HttpServletRequest;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JwtAuthHandler {
    private static final Logger logger = LogManager.getLogger(JwtAuthHandler.class);
    private static JWebToken jwtTokenParser;
    private final static String BEARER = "Bearer ";

    public static void initializeJwt() throws GeneralSecurityException {
        if (ConfigProperty.enableJwtInAuth) {
            jwtTokenParser = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
                    ConfigProperty.jwtInAuthSecret);
        }
    }

    public static boolean loginUserFromJwtIfPresent(Context ctx, HttpServletRequest req) throws Exception {
        String authHeader = req.getHeader("authorization");
        // The Bearer prefix is matched ignoring case, so "bearer abc" yields "abc". A missing
        // header or a header with another scheme falls through to the jqp parameter.
        String jwt = authHeader != null && authHeader.regionMatches(true, 0, BEARER, 0, BEARER.length())
                ? authHeader.substring(BEARER.length()) : req.getParameter("jqp");

        if (jwtTokenParser == null || jwt == null) {
            return false;
        }

        if (jwt != null) {
            logger.info("authorization using JWT");
            JwtData jwtData = jwtTokenParser.decode(jwt);
            // A bad signature or a past expiry rejects the token quietly with false instead of
            // throwing.
            if (!jwtData.signatureValid() || jwtData.expired()) {
                return false;
            }
            Map<String, Object> payloadData = jwtData.data();

            // Matches the client claim that OutlookAuthHandler puts in its tokens. The mark is set
            // before any login decision, so it stays even when the method later returns false.
            if(Objects.equals(payloadData.get("client"), "outlookAddIn")) {
                ctx.jwtGotValidatedForOutlookAddIn();
            }

            if ((Objects.equals(payloadData.get("typ"), "BAMA")
                    || Objects.equals(payloadData.get("typ"), "CPS"))
                    && payloadData.containsKey("pid")) {

                // If a session already belongs to this pid, it is kept and no login happens. The
                // long cast needs pid to have decoded as a whole number.
                if(ctx.isLoggedIn(false) && ctx.getUser().getDatabaseId() == (long)payloadData.get("pid")) {
                    logger.info("Already logged in as " + payloadData.get("pid"));
                    return false;
                }

                // A session held by a different user gets a fresh session cookie before the
                // switch, so the old user's session is not carried over.
                if(ctx.isLoggedIn(false) && ctx.getUser().getDatabaseId() != (long)payloadData.get("pid")) {
                    ctx.createNewSessionCookie();
                }

                logger.info("JWTLogin loginUser " + payloadData.get("pid"));
                if(payloadData.containsKey("aid")) {
                    // The account is set on the same context before loginUser receives it.
                    ctx.setAccount(() -> (long)payloadData.get("aid"));
                }
                PrincipalManager.loginUser(ctx, () -> (long)payloadData.get("pid"), false);
                // Only BAMA tokens on API paths skip the access-key check; CPS tokens, such as the
                // Outlook add-in ones, keep the check.
                ctx.setSkipAccessKeyCheck(Objects.equals(payloadData.get("typ"), "BAMA") && APIRequestType.isAPIPath(req.getRequestURI()));
                return true;
            } else if(Objects.equals(payloadData.get("typ"), "BAMA")
                    && Objects.equals(payloadData.get("iss"), "UPP Connect Provisioner")) {
                String userLogin = (String) payloadData.get("userLogin");
                // Going through toString accepts either a Long or a numeric string; for example,
                // 42 and "42" both become 42L.
                long aId = Long.parseLong(payloadData.get("aId").toString());
                logger.info("JWTLogin for UPP user:" + userLogin + ", aId: " + aId);
                Id accountId = () -> Long.valueOf(aId);
                // The user is looked up by login within the token's account, with no password
                // involved.
                Id principalId = PrincipalManager.getUserByLoginNoPass(ctx, userLogin, accountId).getId(User.ID);
                PrincipalManager.loginUser(ctx, principalId);
                ctx.setSkipAccessKeyCheck(Objects.equals(payloadData.get("typ"), "BAMA") && APIRequestType.isAPIPath(req.getRequestURI()));
                logger.info("JWTLogin for UPP successful");
                return true;
            }
        }
        return false;
    }

    public static boolean isRequestWithAuthHeader(HttpServletRequest req) {
        // Reports only that a header or jqp is present; it checks neither the scheme nor the
        // token.
        return req.getHeader("authorization") != null || req.getParameter("jqp") != null;
    }
}
