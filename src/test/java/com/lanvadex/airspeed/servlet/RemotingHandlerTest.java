/*
 * Starts the shared server once, registers a session under COOKIE, and checks AMF0 remoting end to
 * end. The call helper encodes each argument array as one message body, posts the whole batch to
 * /servlet/remoting and decodes the reply. The single test sends three calls in one request and
 * then one call alone. It checks that answers keep the order and targets of their calls, and that
 * a call's session parameter decides whether it runs signed in. The session row is removed once
 * the server has stopped.
 */
package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.TestServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AMF0 remoting at /servlet/remoting of the started program: each call (action, ticket, parameters) of a request
 * runs as its action and is answered by its onResult; session 930101 is the administrator's.
 */
class RemotingHandlerTest {
    /**
     * Cookie value bound to session 930101 in start; the second call passes it as its session
     * parameter, which is why that call runs as the administrator.
     */
    private static final String COOKIE = "nabreezeamf930101";
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The server must be running before the session row is written, and the port it returns is
        // used by every request below.
        port = TestServer.start();
        TestServer.session(930101, COOKIE);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        // Removes the session row that start registered, by the same id.
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id = 930101");
    }

    /** POSTs the calls (each an array of arguments) as one AMF0 request; the answers' bodies. */
    private static ActionMessage call(Object[]... calls) throws Exception {
        // Version 0 makes the whole message AMF0.
        ActionMessage request = new ActionMessage(0);
        // Body i gets the response URI /i, counting from 1; the server answers it under
        // /i/onResult, so /1 comes back as /1/onResult.
        for (int i = 0; i < calls.length; i++)
            request.addBody(new MessageBody("airspeed", "/" + (i + 1), calls[i]));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AmfMessageSerializer out = new AmfMessageSerializer();
        // Serializes into the in-memory buffer, whose bytes become the POST body.
        out.initialize(new SerializationContext(), bytes, null);
        out.writeMessage(request);
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/servlet/remoting"))
                .header("Content-Type", "application/x-amf").POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Checked before decoding, so a non-AMF answer such as an error page fails here with its
        // content type rather than inside the deserializer.
        assertEquals("application/x-amf", r.headers().firstValue("Content-Type").orElse(null));
        AmfMessageDeserializer in = new AmfMessageDeserializer();
        in.initialize(new SerializationContext(), new ByteArrayInputStream(r.body()), null);
        ActionMessage answer = new ActionMessage();
        // readMessage fills the empty ActionMessage with the decoded headers and bodies.
        in.readMessage(answer, new ActionContext());
        return answer;
    }

    @Test
    void callsOfOneRequestRunAsTheirActionsOutsideAndInASession() throws Exception {
        // First call: an action, a ticket and an empty parameter map. Second: an empty ticket and
        // the session cookie. Third: the action alone, with neither ticket nor parameters.
        ActionMessage answer = call(new Object[] {"common-info", "no-ticket", Map.of()},
                new Object[] {"principal-info", "", Map.of("session", COOKIE, "principal_id", "8")},
                new Object[] {"common-info"});
        // One answer per call in request order, including the call that fails.
        assertEquals(3, answer.getBodyCount());
        assertEquals("/1/onResult", answer.getBody(0).getTargetURI());
        Map<?, ?> common = (Map<?, ?>) answer.getBody(0).getData();
        assertEquals("ok", common.get("code"));
        // String.valueOf lets the flag match whether the server sends it as a Boolean or as a
        // string.
        assertEquals("false", String.valueOf(((Map<?, ?>) common.get("reg-user")).get("is-reg-user")), common.toString());
        // the context's common info, as the XML API writes it
        assertEquals("http://localhost:" + port, ((Map<?, ?>) common.get("common")).get("host"), common.toString());

        Map<?, ?> principal = (Map<?, ?>) answer.getBody(1).getData();
        assertEquals("ok", principal.get("code"), principal.toString());
        assertTrue(principal.toString().contains("login=admin"), principal.toString());

        // The call with no ticket or parameters still gets its own answer, whose code carries the
        // error instead of failing the whole request.
        assertEquals("Missing required parameters", ((Map<?, ?>) answer.getBody(2).getData()).get("code"));

        // a call whose ticket is null runs as one without a ticket
        Map<?, ?> noTicket = (Map<?, ?>) call(new Object[] {"common-info", null, Map.of()}).getBody(0).getData();
        assertEquals("http://localhost:" + port, ((Map<?, ?>) noTicket.get("common")).get("host"), noTicket.toString());
    }
}
