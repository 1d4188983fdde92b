/*
 * Drives a PGi_PIA_Adapter against a PgiPiaStub that serves both the REST and the WebSocket
 * endpoints, with a TelephonyHost recording the adapter's callbacks. Most tests share the adapter
 * built in init(), and each registers its own passcode and conference pair on the stub. The
 * helpers block on the host for a callback or poll the requests the stub received. Cases cover a
 * full conference life cycle, session renewal, lookups by number and passcode, reconnect, and
 * failures the stub injects.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor.StopRecordingCause;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.lanvadex.breeze_ext.TelephonyHost;
import com.lanvadex.breeze_ext.stub.PgiPiaStub;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGiPiaAdapterTest {
	/**
	 * Static fixtures shared by the tests: one stub, one callback host and the adapter init()
	 * builds from these settings.
	 */
	static PgiPiaStub pia;
	static TelephonyHost host;
	static PGi_PIA_Adapter adapter;
	static Map<String, String> settings;

	@BeforeAll
	static void init() throws Exception {
		pia = new PgiPiaStub();
		host = new TelephonyHost();
		// The log collector property is set to the stub's /log path before the adapter is created.
		System.setProperty("pgi.log.collector.url", pia.restUrl() + "/log");
		settings = new HashMap<String, String>();
		settings.put("PREMIERE_HOST", pia.restUrl());
		settings.put("PREMIERE_WEBSOCKET", pia.webSocketUrl());
		settings.put("PREMIERE_MORE_INFO_URL", "http://pgi.invalid/info?num=5551234");
		settings.put("PREMIERE_SUBID", "sub");
		settings.put("PREMIERE_SUBPW", "pw");
		settings.put("PREMIERE_WEB_ID", "web");
		settings.put("PREMIERE_DOWNLOAD_URL", "http://dl.invalid/");
		adapter = new PGi_PIA_Adapter();
		// The adapter connects here, which is why the first test finds a bind command already
		// received by the stub.
		adapter.initAdaptor(host.callback, settings, "pgi");
	}

	@AfterAll
	static void stop() throws Exception {
		pia.stop();
	}

	static Map<String, String> profile(String moderatorCode) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("x-tel-premiere-company-url", "http://pgi.invalid/info?num=5551234");
		p.put("x-tel-premiere-conference-number", "5551234");
		p.put("x-tel-premiere-moderator-code", moderatorCode);
		return p;
	}

	/**
	 * Blocks on userInfoUpdated callbacks and discards those for other participants until one for
	 * partId shows the option at the value, or shows the user speaking if option is null. It has
	 * no timeout.
	 */
	static TelephonyUserInfo awaitUpdate(String partId, UserOption option, String value) throws InterruptedException {
		while (true) {
			TelephonyUserInfo u = (TelephonyUserInfo) host.await("userInfoUpdated")[1];
			if (u.getTelephonyUserId().equals(partId) && (option == null ? u.isSpeaking() : value.equals(u.getOption(option)))) {
				return u;
			}
		}
	}

	/**
	 * Polls the stub's received requests up to 100 times, 50 ms apart (about five seconds), for
	 * one that starts with command? and contains params; returns false if none arrives.
	 */
	static boolean sent(String command, String params) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (pia.received().stream().anyMatch(r -> r.startsWith(command + "?") && r.contains(params))) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	void conferenceRunsThroughPia() throws Exception {
		assertTrue(pia.received().stream().anyMatch(r -> r.contains("\"command\":\"bind\"")));
		pia.addConference("4321", "C1");
		// Passcode 4321 is registered as conference C1, so the session id returned is C1.
		String conf = adapter.initConferenceSession(profile("4321"));
		assertEquals("C1", conf);
		adapter.startConference(conf);
		assertEquals(conf, host.await("conferenceStarted")[0]);

		// The dial-out returns a participant id at once; the later unmuted update for that id
		// carries the dialed number.
		String part = adapter.dialOut(conf, "15550001", TelephonyUserInfo.UserType.MODERATOR, "pc", false);
		assertTrue(sent("dialoutani", "&conferenceId=C1&phonenumber=15550001"));
		assertEquals("15550001", awaitUpdate(part, UserOption.MUTE, "false").getPhoneNumber());
		// the service's partinfo event for a dialed participant updates the user the dial-out recorded
		String second = adapter.dialOut(conf, "15550002", TelephonyUserInfo.UserType.PARTICIPANT, "pc", false);
		awaitUpdate(second, UserOption.MUTE, "false");
		// The user list keeps dial-out order.
		assertEquals(List.of(part, second), adapter.getUserList(conf).stream().map(TelephonyUserInfo::getTelephonyUserId).toList());
		adapter.setUserOption(conf, part, UserOption.MUTE, "true");
		awaitUpdate(part, UserOption.MUTE, "true");
		// Muting sends setparticipantoption with option=6 for the participant.
		assertTrue(sent("setparticipantoption", "&conferenceId=C1&participantid=" + part + "&option=6"));
		// A talker event naming the participant leads to an update showing that user speaking.
		pia.event("{\"MsgType\":\"talker\",\"ConfID\":\"C1\",\"Parts\":\"[" + part + "]\"}");
		awaitUpdate(part, null, null);

		adapter.startRecording(conf, "rec1");
		assertEquals("http://dl.invalid/web/rec1", host.await("audioRecordingStarted")[1]);
		adapter.stopRecording(conf, StopRecordingCause.HOST_REQUEST);
		assertEquals(conf, host.await("audioRecordingStopped")[0]);
		adapter.hangUp(conf, part);
		assertEquals(part, host.await("userOffline")[1]);
		adapter.endConference(conf);
		assertTrue(sent("endconference", "&conferenceId=C1"));
		// After endConference the adapter has no user list for the conference.
		assertNull(adapter.getUserList(conf));
	}

	@Test
	void expiredSessionIsRenewedAndTheCallRetried() throws Exception {
		pia.addConference("777", "C7");
		// The stub fails the next findconference with value 4; the lookup still finds C7 and costs
		// one more subscribe, counted against the number before.
		pia.failNext("findconference", 4);
		long subscribes = pia.received().stream().filter(r -> r.startsWith("subscribe")).count();
		assertEquals("C7", adapter.initConferenceSession(profile("777")));
		assertEquals(subscribes + 1, pia.received().stream().filter(r -> r.startsWith("subscribe")).count());
	}

	@Test
	void unknownConferenceGivesNoSession() throws Exception {
		// Passcode 0000 is not registered on the stub, so no session id is returned.
		assertNull(adapter.initConferenceSession(profile("0000")));
	}

	@Test
	void aProfileWithoutTheCompanyUrlStartsItsSession() throws Exception {
		// the company URL field is offered only while moreInfoURLEnabled is set
		pia.addConference("1414", "C14");
		Map<String, String> p = profile("1414");
		p.remove("x-tel-premiere-company-url");
		assertEquals("C14", adapter.initConferenceSession(p));
	}

	@Test
	void settingsWithoutTheMoreInfoUrlStillGiveAWorkingAdapter() throws Exception {
		// A second adapter with its own host and name, from a copy of the settings without
		// PREMIERE_MORE_INFO_URL.
		Map<String, String> plain = new HashMap<String, String>(settings);
		plain.remove("PREMIERE_MORE_INFO_URL");
		PGi_PIA_Adapter other = new PGi_PIA_Adapter();
		other.initAdaptor(new TelephonyHost().callback, plain, "pgi2");
		pia.addConference("2222", "C22");
		assertEquals("C22", other.initConferenceSession(profile("2222")));
		// each session looks its conference up by its own number: this profile gives it only in the company URL
		pia.addConference("7272", "C72");
		Map<String, String> p = profile("7272");
		p.remove("x-tel-premiere-conference-number");
		p.put("x-tel-premiere-company-url", "http://pgi.invalid/info?num=5557272");
		assertEquals("C72", other.initConferenceSession(p));
		// The lookup sends passcode 7272 with the number from the company URL's num parameter.
		assertTrue(sent("findconference", "&passcode=7272&phonenumber=5557272"));
	}

	@Test
	void aDialOutIntoAFoundConferenceIsTrackedBeforeItStarts() throws Exception {
		// the conference is known only from findconference; the partinfo event updates the dialed user
		pia.addConference("5656", "C56");
		String conf = adapter.initConferenceSession(profile("5656"));
		String part = adapter.dialOut(conf, "15550056", TelephonyUserInfo.UserType.PARTICIPANT, "pc", false);
		assertEquals("15550056", awaitUpdate(part, UserOption.MUTE, "false").getPhoneNumber());
		assertEquals(List.of(part), adapter.getUserList(conf).stream().map(TelephonyUserInfo::getTelephonyUserId).toList());
	}

	@Test
	void reconnectingAConferenceNotFoundSinceTheRestartEnds() throws Exception {
		// after a restart only the profile names the conference; no lookup of this adapter found it
		Map<String, String> p = profile("5151");
		p.put("x-tel-premiere-conference-id", "C51");
		// Reconnect must return within 30 seconds, giving C51 from the profile with an empty user
		// list, and the host then gets conferenceReconnected for C51.
		assertEquals("C51", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> adapter.reconnectConference(p, List.of())));
		assertEquals("C51", host.await("conferenceReconnected")[0]);
	}

	@Test
	void aProxyHostWithoutItsPortFailsTheAdapterStart() throws Exception {
		Map<String, String> proxied = new HashMap<String, String>(settings);
		proxied.put("ENABLE_PROXY", "true");
		proxied.put("PROXY_HOST", "proxy.invalid");
		// ENABLE_PROXY with PROXY_HOST but no port must make initAdaptor throw.
		assertThrows(AdaptorException.class, () -> new PGi_PIA_Adapter().initAdaptor(new TelephonyHost().callback, proxied, "pgi3"));
	}

	@Test
	void aDialOutThatPgiRefusesFails() throws Exception {
		// The stub refuses the next dialoutani with value 11, and the dial-out must throw.
		pia.failNext("dialoutani", 11);
		assertThrows(AdaptorException.class, () -> adapter.dialOut("C1", "15550003", TelephonyUserInfo.UserType.PARTICIPANT, "pc", false));
	}

	@Test
	void aConferenceStartsThoughTurningTalkerNotifyOnFails() throws Exception {
		pia.addConference("6161", "C61");
		String conf = adapter.initConferenceSession(profile("6161"));
		// The stub breaks the next setconferenceoption request, yet startConference must still
		// report conferenceStarted.
		pia.breakNext("setconferenceoption");
		adapter.startConference(conf);
		assertEquals(conf, host.await("conferenceStarted")[0]);
	}

	@Test
	void aRecordingThatPgiRefusesFails() throws Exception {
		pia.addConference("8181", "C81");
		String conf = adapter.initConferenceSession(profile("8181"));
		// The stub refuses the next startrecording with value 18, and startRecording must throw.
		pia.failNext("startrecording", 18);
		assertThrows(AdaptorException.class, () -> adapter.startRecording(conf, "rec8"));
	}
}
