// Stands in for Arkadin's Bamboo bridge (HTTP/XML) and its PIN authentication page, which cannot be
// reached here: a small local server on 127.0.0.1 with a port chosen at run time.
package com.lanvadex.breeze_ext.stub;

import com.lanvadex.breeze_ext.arkadin.utils.UrlParameters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Conferences are added with {@link #addConference}. /authenticate answers a known reference and
 * moderator PIN with the participant PIN, anything else with "0". /bamboo takes an Arka_Trans,
 * acknowledges each message with Arka_RspOk (Arka_RspNok for conference ids given to
 * {@link #refuse}) and then posts a command's Arka_Rsp* answer, with the notifications the command
 * causes, to its ResponseURL.
 */
public class ArkadinBambooStub {
	private final HttpServer server;
	private final Map<String, String[]> conferences = new ConcurrentHashMap<String, String[]>();
	private final Set<String> refused = ConcurrentHashMap.newKeySet();
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private final AtomicInteger userIds = new AtomicInteger();

	public ArkadinBambooStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/authenticate", this::authenticate);
		server.createContext("/bamboo", this::bamboo);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void addConference(String reference, String moderatorPin, String participantPin) {
		conferences.put(reference, new String[] { moderatorPin, participantPin });
	}

	/** Makes Bamboo refuse every later command for this conference id. */
	public void refuse(String confId) {
		refused.add(confId);
	}

	/** The commands received, in order, as element name, space, ConfId. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void authenticate(HttpExchange ex) throws IOException {
		String answer = "0";
		for (Map.Entry<String, String[]> c : conferences.entrySet()) {
			String p = UrlParameters.toCryptedString(new String[] { "WebLogin", c.getKey(), "MPIN", c.getValue()[0] })
					.replace("\n", "").replace("\r", "");
			if (("P=" + p).equals(ex.getRequestURI().getRawQuery())) {
				answer = c.getValue()[1];
			}
		}
		reply(ex, answer);
	}

	private void bamboo(HttpExchange ex) throws IOException {
		Element trans;
		try {
			trans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
		} catch (Exception e) {
			reply(ex, "<Arka_RspError MessageId=\"\" ErrorCode=\"1\"/>");
			return;
		}
		Element command = null;
		for (Node n = trans.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				command = (Element) n;
			}
		}
		String name = command == null ? "" : command.getTagName();
		String confId = command == null ? "" : command.getAttribute("ConfId");
		received.add(name + " " + confId);
		String id = command == null ? "" : command.getAttribute("MessageId");
		if (refused.contains(confId)) {
			reply(ex, "<Arka_RspNok MessageId=\"" + id + "\" ErrorCode=\"5\"/>");
			return;
		}
		reply(ex, "<Arka_RspOk MessageId=\"" + id + "\"/>");
		Element c = command;
		if (!name.startsWith("Arka_Rsp")) {
			new Thread(() -> answer(c)).start();
		}
	}

	private void answer(Element c) {
		String name = c.getTagName().substring("Arka_".length());
		String conf = " ConfId=\"" + c.getAttribute("ConfId") + "\"";
		String user = " UserId=\"" + c.getAttribute("UserId") + "\"";
		String rsp = "<Arka_Rsp" + name + " MessageId=\"" + c.getAttribute("MessageId") + "\" Result=\"0\"/>";
		String notify = "";
		switch (name) {
		case "SubscribeConference":
			String[] pins = conferences.get(c.getAttribute("ConfRef"));
			boolean ok = pins != null && pins[0].equals(c.getAttribute("ModPin"));
			rsp = "<Arka_RspSubscribeConference MessageId=\"" + c.getAttribute("MessageId") + "\" Result=\""
					+ (ok ? "0" : "2") + "\" ConfId=\"C-" + c.getAttribute("ConfRef")
					+ "\" IsLocked=\"0\" NumAttendees=\"0\" IsQandA=\"0\" RecordingState=\"0\" IsAlive=\"1\" IsCalloutAllowed=\"1\"/>";
			break;
		case "Callout":
			Element local = (Element) c.getElementsByTagName("LocalNumber").item(0);
			notify = "<Arka_NotifyUserEnter MessageId=\"n\"" + conf + " UserId=\"" + userIds.incrementAndGet()
					+ "\" CalloutId=\"" + c.getAttribute("CalloutId") + "\" ParticipantType=\"" + c.getAttribute("ParticipantType")
					+ "\" UserName=\"" + c.getAttribute("ParticipantName") + "\" UserNumber=\"" + local.getTextContent()
					+ "\" ConnectionDate=\"01/01/2026 10:00:00\" IsMuted=\"0\" SubConferenceIndex=\"0\" IsHoldOn=\"0\"/>";
			break;
		case "Mute":
		case "UnMute":
			notify = "<Arka_NotifyUserChange MessageId=\"n\"" + conf + user + " State=\"" + (name.equals("Mute") ? "1" : "2") + "\"/>";
			break;
		case "StartRecordingConference":
		case "StopRecordingConference":
			notify = "<Arka_NotifyConferenceChange MessageId=\"n\"" + conf + " State=\"" + (name.startsWith("Start") ? "1" : "2") + "\"/>";
			break;
		case "Drop":
			notify = "<Arka_NotifyUserLeave MessageId=\"n\"" + conf + user + "/>";
			break;
		default:
		}
		push(c.getAttribute("ResponseURL"), rsp + notify);
	}

	/** Posts messages (Arka_Rsp* or notifications) in an Arka_Trans to a response URL. */
	public void push(String responseUrl, String messages) {
		try {
			HttpURLConnection post = (HttpURLConnection) new URL(responseUrl).openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = post.getOutputStream()) {
				out.write(("<Arka_Trans MessageId=\"t\">" + messages + "</Arka_Trans>").getBytes(StandardCharsets.UTF_8));
			}
			post.getResponseCode();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
