/*
 * Runs OAuth.getUserProfile against an in-process HTTP server that answers /me with a JSON
 * profile. The profile fetch that follows the token response therefore goes over real HTTP.
 */
package com.adobe.connect.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.breeze.model.FieldName;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The OAuth identity provider reading a token response and the profile it then fetches from the provider's resource URL. */
class OAuthTest {

    @Test
    void standardTokenResponseGivesTheProfile() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/me", ex -> {
            byte[] body = "{\"name\":\"Mary Ann Smith\",\"email\":\"mary@example.com\"}".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body exactly, so the client reads a complete
            // response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> props = new HashMap<String, String>();
            props.put(FieldName.AF_IDP_NAME, "idp");
            props.put(FieldName.AF_OAUTH_DOMAIN_URL, "127.0.0.1");
            props.put(FieldName.AF_OAUTH_CONSUMER_KEY, "client");
            props.put(FieldName.AF_OAUTH_CONSUMER_SECRET, "secret");
            props.put(FieldName.AF_OAUTH_AUTHORIZATION_URL, base + "/authorize");
            props.put(FieldName.AF_OAUTH_ACCESSTOKEN_URL, base + "/token");
            props.put(FieldName.AF_OAUTH_RESOURCE_URL, base + "/me");
            // With "false", the profile asserted below can only come from the resource URL, since
            // the token response carries no name or email.
            props.put(FieldName.AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP, "false");
            // a token response gives expires_in as a number
            IDPUserProfile p = new OAuth(props).getUserProfile("{\"access_token\":\"t1\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            // expires_in arrives as a JSON number and must read back as the int 3600.
            assertEquals(3600, p.getExpiresIn());
            assertEquals("mary@example.com", p.getEmail());
            // The profile gives only a full name: its first word becomes the first name and
            // everything after it becomes the last name.
            assertEquals("Mary", p.getFirstName());
            assertEquals("Ann Smith", p.getLastName());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
