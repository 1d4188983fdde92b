/*
 * Exercises JwtAuthHandler.loginUserFromJwtIfPresent against the started TestServer, using a
 * request proxy that carries a bearer token. A token signed with the wrong secret returns false
 * and leaves the context signed out. A correctly signed token for principal 8 gets through to the
 * account checks, which throw NoLicenseFile. BeforeAll turns JWT sign-in on and sets its secret
 * before calling initializeJwt, and AfterAll turns it off again.
 */
package com.adobe.connect.jwt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JWT sign-in: a token signed with the shared secret signs its principal in, through the login's account checks. */
class JwtAuthHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The flag and secret are placed in the ConfigProperty statics before initializeJwt runs.
        ConfigProperty.enableJwtInAuth = true;
        ConfigProperty.jwtInAuthSecret = "jwt-test-secret";
        JwtAuthHandler.initializeJwt();
    }

    @AfterAll
    static void stop() throws Exception {
        // Resets the flag so later tests in the same JVM run without JWT sign-in.
        ConfigProperty.enableJwtInAuth = false;
        TestServer.stop();
        // Registers the PostgreSQL JDBC driver again if it is no longer registered after the stop,
        // so later database tests can still connect.
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    private static HttpServletRequest bearer(String token) {
        // A dynamic proxy implements just enough of HttpServletRequest. getHeader("authorization")
        // returns the bearer header and getRequestURI returns /api/xml. Every other call returns
        // null.
        return (HttpServletRequest) Proxy.newProxyInstance(JwtAuthHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> "getHeader".equals(m.getName()) && "authorization".equals(a[0]) ? "Bearer " + token
                        : "getRequestURI".equals(m.getName()) ? "/api/xml" : null);
    }

    private static String token(String secret) throws Exception {
        // Signs typ and pid 8 with the given secret, valid for 60 seconds.
        return new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(), secret)
                .encode(JwtData.builder().data(Map.of("typ", "CPS", "pid", 8L)).expiry(Instant.now().plusSeconds(60)).build());
    }

    @Test
    void signsInOnlyWithTheSecretAndKeepsTheLicenceCheck() throws Exception {
        // The second argument gets a different suffix on each run from System.nanoTime.
        Context ctx = new Context("/api/xml", "breezjwt" + System.nanoTime(), "localhost", "127.0.0.1", "http://localhost", "GET", null, null,
                false, "localhost", null, 0);
        try {
            // A token signed with another secret returns false rather than throwing.
            assertFalse(JwtAuthHandler.loginUserFromJwtIfPresent(ctx, bearer(token("another-secret"))));
            // The failed attempt must leave the context signed out.
            assertFalse(ctx.isLoggedIn(false));
            // the administrator's account (7) has no licence file
            assertThrows(StatusException.NoAccess.NoLicenseFile.class, () -> JwtAuthHandler.loginUserFromJwtIfPresent(ctx, bearer(token("jwt-test-secret"))));
        } finally {
            // Closed in finally even when an assertion fails.
            ctx.close();
        }
    }
}
