/*
 * Drives one shared ArkadinAdaptor against the Bamboo stub, with TelephonyHost standing in for the
 * telephony host and recording each callback. The adaptor is set up once in init with the stub's
 * load balancer and authentication URLs, so every test shares it and the bridge singleton. Each
 * test therefore registers its own conference reference (R1 to R4) through profile(). Callbacks
 * and pushed Bamboo messages arrive on other threads, so results are read with host.await or short
 * polling loops rather than at once.
 */
package com.lanvadex.breeze_ext.arkadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor.StopRecordingCause;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.lanvadex.breeze_ext.TelephonyHost;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridgeImpl;
import com.lanvadex.breeze_ext.stub.ArkadinBambooStub;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArkadinAdaptorTest {
	static ArkadinBambooStub bamboo;
	static TelephonyHost host;
	/**
	 * Created when the class loads and shared by all tests; initAdaptor in init must run before
	 * any test uses it.
	 */
	static ArkadinAdaptor adaptor = new ArkadinAdaptor();

	@BeforeAll
	static void init() throws Exception {
		bamboo = new ArkadinBambooStub();
		host = new TelephonyHost();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("ARKADIN_LOADBALANCER", bamboo.url("/bamboo"));
		settings.put("ARKADIN_AUTHENTICATE_URL", bamboo.url("/authenticate"));
		settings.put("ARKADIN_ACCESS_NUMBER_URL", "http://numbers.invalid/ddi");
		settings.put("ARKADIN_RESPONSE_URL", "http://[external-hostname]/arkadin");
		settings.put("ARKADIN_APPID", "app");
		settings.put("ARKADIN_UVLINE_CLIS", "");
		adaptor.initAdaptor(host.callback, settings, "tel");
	}

	@AfterAll
	static void destroy() {
		adaptor.destroyAdaptor();
		bamboo.stop();
	}

	/**
	 * Registers the reference in the stub with moderator code 1111 and participant code 2222, but
	 * puts only the moderator code in the profile; validateTelephonyProfile is what fills in the
	 * participant code.
	 */
	static Map<String, String> profile(String reference) {
		bamboo.addConference(reference, "1111", "2222");
		Map<String, String> p = new HashMap<String, String>();
		p.put("x-tel-arkadin-conference-id", reference);
		p.put("x-tel-arkadin-moderator-code", "1111");
		p.put("profile-id", "7");
		return p;
	}

	@Test
	void conferenceRunsThroughTheBridge() throws Exception {
		Map<String, String> p = profile("R1");
		adaptor.validateTelephonyProfile(p);
		assertEquals("2222", p.get("x-tel-arkadin-participant-code"));
		String id = adaptor.initConferenceSession(p);
		// The session id joins the reference and the profile-id with an underscore: "R1" and "7"
		// give "R1_7".
		assertEquals("R1_7", id);
		adaptor.startConference(id);
		// Comparing the id ties the callback to this test's conference, since every test shares
		// the host's record of calls.
		assertEquals(id, host.await("conferenceStarted")[0]);

		String user = adaptor.dialOut(id, "33123456", TelephonyUserInfo.UserType.MODERATOR, "Bob", false);
		assertEquals(user, ((TelephonyUserInfo) host.await("userOnline")[1]).getTelephonyUserId());
		adaptor.setUserOption(id, user, UserOption.MUTE, "true");
		assertEquals("true", ((TelephonyUserInfo) host.await("userInfoUpdated")[1]).getOption(UserOption.MUTE));
		adaptor.setUserOption(id, user, UserOption.MUTE, "false");
		assertEquals("false", ((TelephonyUserInfo) host.await("userInfoUpdated")[1]).getOption(UserOption.MUTE));

		// The push goes to the address TelephonyHost serves; its /arkadin context passes each
		// element to the bridge's queue, so the lock state shows up only later.
		bamboo.push("http://" + host.callback.getCallBackServerHostName() + "/arkadin", "<Arka_NotifyConferenceArrival MessageId=\"n\" "
				+ "ConfId=\"C-R1\" IsLocked=\"1\" NumAttendees=\"1\" IsQandA=\"0\" MaxSubConferences=\"4\" RecordingState=\"0\"/>");
		// Polls at most 100 times 50 ms, about 5 s; the loop can also end on timeout, so the
		// assertion after it is still needed.
		for (int i = 0; i < 100 && !ArkadinBridgeImpl.getInstance().getConferences().get("R1").isLocked(); i++) {
			Thread.sleep(50);
		}
		assertTrue(ArkadinBridgeImpl.getInstance().getConferences().get("R1").isLocked());
		// ConfId C-R1 names the conference registered as R1, as the lock check on R1 shows; the
		// bridge must answer the keep-alive, which the stub logs as "Arka_RspKeepAlive C-R1".
		bamboo.push("http://" + host.callback.getCallBackServerHostName() + "/arkadin", "<Arka_KeepAlive MessageId=\"k\" ConfId=\"C-R1\"/>");
		for (int i = 0; i < 100 && !bamboo.received().contains("Arka_RspKeepAlive C-R1"); i++) {
			Thread.sleep(50);
		}
		assertTrue(bamboo.received().contains("Arka_RspKeepAlive C-R1"));

		adaptor.startRecording(id, "rec");
		assertEquals(id, host.await("audioRecordingStarted")[0]);
		adaptor.stopRecording(id, StopRecordingCause.HOST_REQUEST);
		assertEquals(id, host.await("audioRecordingStopped")[0]);

		adaptor.hangUp(id, user);
		// Unlike userOnline, whose second argument is a TelephonyUserInfo, userOffline passes the
		// user id itself.
		assertEquals(user, host.await("userOffline")[1]);
		adaptor.destroyConferenceSession(id);
		// Destroying the session removes the conference from the bridge's map.
		assertEquals(null, ArkadinBridgeImpl.getInstance().getConferences().get("R1"));
	}

	@Test
	void commandRefusedByBambooIsReportedToTheHost() throws Exception {
		String id = adaptor.initConferenceSession(profile("R2"));
		// The refusal is set after the session exists, so the recording command itself is what the
		// stub refuses.
		bamboo.refuse("C-R2");
		adaptor.startRecording(id, "rec");
		assertEquals(id, host.await("audioRecordingFailed")[0]);
	}

	@Test
	void equivalentCommandIsNotSentTwiceWhileInProgress() throws Exception {
		String id = adaptor.initConferenceSession(profile("R3"));
		adaptor.startRecording(id, "a");
		// The second start comes before the first is confirmed; the stub's log must still hold
		// exactly one start command for C-R3.
		adaptor.startRecording(id, "b");
		assertEquals(id, host.await("audioRecordingStarted")[0]);
		assertEquals(1, bamboo.received().stream().filter("Arka_StartRecordingConference C-R3"::equals).count());
	}

	@Test
	void refusedSecondInitKeepsTheLiveSession() throws Exception {
		Map<String, String> p = profile("R4");
		String id = adaptor.initConferenceSession(p);
		// The same profile a second time throws, and the next two lines show the first session is
		// still usable.
		assertThrows(AdaptorException.class, () -> adaptor.initConferenceSession(p));
		adaptor.startConference(id);
		assertEquals(id, host.await("conferenceStarted")[0]);
	}

	@Test
	void dialOutNeedsASubscribedConference() {
		AdaptorException e = assertThrows(AdaptorException.class,
				() -> adaptor.dialOut("R9_7", "1", TelephonyUserInfo.UserType.PARTICIPANT, "x", false));
		assertEquals(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE, e.getFailureCode());
	}
}
