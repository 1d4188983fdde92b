package com.lanvadex.airspeed.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.standin.NtlmDomainControllerStandIn;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import jcifs.smb1.ntlmssp.Type1Message;
import jcifs.smb1.ntlmssp.Type2Message;
import jcifs.smb1.ntlmssp.Type3Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NTLM_DOMAIN and NTLM_SERVER given, so Main installs the NTLM filter; the domain controller is the stand-in on this
 * machine, which knows one account. Session row 915001.
 */
class NtlmFilterTest {
    private static final String S = Long.toString(System.nanoTime(), 36), LOGIN = "/api/xml?action=login&external-auth=use";
    private static NtlmDomainControllerStandIn dc;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        dc = new NtlmDomainControllerStandIn("AIRDOM", "n" + S + "=Secret123");
        TestServer.home("NTLM_DOMAIN=AIRDOM", "NTLM_SERVER=127.0.0.1");
        port = TestServer.start();
        TestServer.session(915001, "nabreezntlm" + S);
        TestServer.user("nabreezntlm" + S, "n" + S);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.dropUser("n" + S);
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id = 915001");
        TestServer.stop();
        dc.close();
    }

    /** A browser's handshake in one HTTP session: asked for NTLM, then its Type 1 and Type 3 messages; the last answer. */
    private static HttpResponse<String> handshake(String user, String password) throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> asked = browser.send(request(null), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, asked.statusCode());
        assertEquals("NTLM", asked.headers().firstValue("WWW-Authenticate").orElse(""));
        HttpResponse<String> challenged = browser.send(request(new Type1Message().toByteArray()), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, challenged.statusCode());
        Type2Message type2 = new Type2Message(Base64.getDecoder().decode(challenged.headers().firstValue("WWW-Authenticate").orElseThrow().substring(5)));
        return browser.send(request(new Type3Message(type2, password, "AIRDOM", user, "WS", 0).toByteArray()), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest request(byte[] message) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + LOGIN));
        return (message == null ? b : b.header("Authorization", "NTLM " + Base64.getEncoder().encodeToString(message))).build();
    }

    @Test
    void theDomainControllerSignsTheUserInUpToTheLicenceCheck() throws Exception {
        // the account's user is found by ext-login (the login given on creation); account 7 has no licence file
        TestServer.assertHas(handshake("n" + S, "Secret123").body(), "subcode=\"no-license-file\"");
    }

    @Test
    void aWrongPasswordIsRefusedByTheDomainController() throws Exception {
        // the filter passes the request on unauthenticated (state 0): the login names no user
        TestServer.assertHas(handshake("n" + S, "Wrong123").body(), "subcode=\"no-login\"");
    }
}
