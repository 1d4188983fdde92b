/*
 * Tests telephony adaptors' field lists and Arkadin profile validation. describe() turns each
 * AdaptorField into a line of id, name, UI type, in-meeting display level and user and required
 * markers, so field checks compare strings. The validation cases point an ArkadinAdaptor at an
 * ArkadinBambooStub that serves the authenticate URL and holds conference R5, and each stub is
 * stopped in finally.
 */
package com.lanvadex.breeze_ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.AdaptorField.InMeetingDisplayLevel;
import com.adobe.connectpro.telephony.adaptor.AdaptorField.UIType;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.NumberType;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter.PGi_PIA_Adapter;
import com.lanvadex.breeze_ext.arkadin.ArkadinAdaptor;
import com.lanvadex.breeze_ext.stub.ArkadinBambooStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AdaptorSettingsTest {

	static String describe(List<AdaptorField> fields) {
		StringBuilder b = new StringBuilder();
		for (AdaptorField f : fields) {
			// User-defined adds " user" and required adds " required", in that order, so " user
			// required" marks a field that is both.
			b.append(f.getFieldId()).append(' ').append(f.getName()).append(' ').append(f.getUIType()).append(' ')
					.append(f.getInMeetingDisplayLevel()).append(f.isUserDefined() ? " user" : "").append(f.isRequired() ? " required" : "").append('\n');
		}
		return b.toString();
	}

	@Test
	void arkadinShowsItsFieldsWithTheFetchedOnesNotEditable() throws Exception {
		String fields = describe(new ArkadinAdaptor().getTelephonyFieldInfo());
		// Seven fields, five of them user-defined and required; the participant code and company
		// URL lines lack " user", so the user cannot edit those two.
		assertEquals(7, fields.split("\n").length);
		// Occurrences are counted as pieces minus one; each match is followed by a newline, so no
		// empty trailing piece is dropped.
		assertEquals(5, fields.split(" user required").length - 1);
		assertEquals(true, fields.contains("x-tel-arkadin-moderator-code {x-tel-arkadin-moderator-code} TEXT HOSTS user required"));
		assertEquals(true, fields.contains("x-tel-arkadin-participant-code {x-tel-arkadin-participant-code} TEXT PARTICIPANTS required"));
		assertEquals(true, fields.contains("x-tel-arkadin-company-url {x-tel-arkadin-company-url} URL PARTICIPANTS required"));
	}

	@Test
	void pgiAsksTheUserForAccountAndModeratorCode() throws Exception {
		List<String> editable = new ArrayList<String>();
		for (String line : describe(new PGi_PIA_Adapter().getTelephonyFieldInfo()).split("\n")) {
			if (line.endsWith(" user required")) {
				editable.add(line);
			}
		}
		// Only the three user-defined required fields are kept, in field order: user id and
		// password at display level NONE, and the moderator code shown to HOSTS.
		assertEquals(List.of("x-tel-premiere-user-id {x-tel-premiere-user-id} TEXT NONE user required",
				"x-tel-premiere-password {x-tel-premiere-password} PASSWORD NONE user required",
				"x-tel-premiere-moderator-code {x-tel-premiere-moderator-code} TEXT HOSTS user required"), editable);
	}

	static ArkadinAdaptor arkadin(ArkadinBambooStub bamboo) {
		ArkadinAdaptor adaptor = new ArkadinAdaptor();
		Map<String, String> settings = new HashMap<String, String>();
		// The access-number URL is never fetched here; the company URL checked below is expected
		// to start with it.
		settings.put("ARKADIN_AUTHENTICATE_URL", bamboo.url("/authenticate"));
		settings.put("ARKADIN_ACCESS_NUMBER_URL", "http://numbers.invalid/ddi");
		settings.put("ARKADIN_TOLLFREE", "TRUE");
		adaptor.setTelephonySettings(settings);
		// Registers conference R5 on the stub with 1111 and 2222 each time an adaptor is built.
		bamboo.addConference("R5", "1111", "2222");
		return adaptor;
	}

	static Map<String, String> profile(String moderatorCode) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("x-tel-arkadin-conference-id", "R5");
		p.put("x-tel-arkadin-moderator-code", moderatorCode);
		p.put("x-tel-arkadin-conference-number", "+33 1 23");
		p.put("x-tel-arkadin-conference-number-free", "0800 1");
		return p;
	}

	@Test
	void arkadinRefusesAWrongModeratorCode() throws Exception {
		ArkadinBambooStub bamboo = new ArkadinBambooStub();
		try {
			// Moderator code 9999 is neither registered value, so validation fails with
			// TELEPHONY_INVALID_FIELDS naming both the conference id and the moderator code.
			ValidateException e = assertThrows(ValidateException.class, () -> arkadin(bamboo).validateTelephonyProfile(profile("9999")));
			assertEquals(FailureCode.TELEPHONY_INVALID_FIELDS, e.getFailureCode());
			assertEquals(List.of("x-tel-arkadin-conference-id", "x-tel-arkadin-moderator-code"), e.getInvalidFields());
		} finally {
			bamboo.stop();
		}
	}

	@Test
	void arkadinValidProfileGetsItsNumbersAndCompanyUrl() throws Exception {
		ArkadinBambooStub bamboo = new ArkadinBambooStub();
		try {
			Map<String, String> p = profile("1111");
			List<ConferenceNumber> numbers = arkadin(bamboo).validateTelephonyProfile(p);
			// With code 1111 the profile's two numbers come back in order, as TOLL and TOLL_FREE,
			// each labelled with its field name in braces.
			assertEquals(List.of(new ConferenceNumber("+33 1 23", "{x-tel-arkadin-conference-number}", NumberType.TOLL),
					new ConferenceNumber("0800 1", "{x-tel-arkadin-conference-number-free}", NumberType.TOLL_FREE)), numbers);
			// Validation also writes the company URL into the profile: the access-number URL with
			// a P parameter of base64-alphabet characters and AC=1.
			assertEquals(true, p.get("x-tel-arkadin-company-url").matches("http://numbers\\.invalid/ddi\\?P=[A-Za-z0-9+/=]+&AC=1"));
		} finally {
			bamboo.stop();
		}
	}
}
