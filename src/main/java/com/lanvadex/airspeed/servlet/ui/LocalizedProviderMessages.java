/*
 * Caches one telephony provider's message texts per language, loaded from the
 * PPS_TELE_PROVIDER_MESSAGES table, and answers lookups with an English fallback. Both
 * constructors load at once. fetchMessage reloads through the no-argument populate once the data
 * is older than ConfigProperty.TELEPHONY_MESSAGE_EXPIRY_TIME, checking the age again under the
 * instance lock so only one waiting thread reloads. Loads run in the synchronized populate(ctx),
 * so concurrent loads are serialized.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.TeleProviderMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizedProviderMessages {

	private final Map<String, Map<String, String>> langToMsgMap = new ConcurrentHashMap<String, Map<String, String>>();

	private final Long providerId;

	/**
	 * Set only after a load completes, so a failed load leaves the age stale and the next fetch
	 * tries again.
	 */
	private volatile long lastFetchTime;

	public LocalizedProviderMessages(Long providerId, Context ctx) throws Exception {
		this.providerId = providerId;
		populate(ctx);
	}

	public LocalizedProviderMessages(Long providerId) throws Exception {
		this.providerId = providerId;
		populate();
	}

	public String fetchMessage(String lang, String messageCode) throws Exception {
		if ((System.currentTimeMillis() - lastFetchTime) > ConfigProperty.TELEPHONY_MESSAGE_EXPIRY_TIME) {
			synchronized (this) {
				if ((System.currentTimeMillis() - lastFetchTime) > ConfigProperty.TELEPHONY_MESSAGE_EXPIRY_TIME) {
					populate();		// time to re-populate the message list
				}
			}
		}
		Map<String, String> messageCodeToTextMap = null;
		String localizedMessage = null;
		// Braces are stripped for the lookup and put back on a miss: "{cxb}" is looked up as "cxb"
		// and, with no text found, returned as "{cxb}".
		boolean curlyBraces = messageCode.startsWith("{") && messageCode.endsWith("}");
		if (curlyBraces) {
			messageCode = messageCode.substring(1, messageCode.length() - 1);
		}
		if (langToMsgMap.containsKey(lang)) {
			messageCodeToTextMap = langToMsgMap.get(lang);
		} else {
			// A language without rows uses the "en" map; if that is missing too, the code itself
			// is returned.
			messageCodeToTextMap = langToMsgMap.get("en"); // default to english
		}
		if (messageCodeToTextMap != null && messageCodeToTextMap.containsKey(messageCode)) {
			localizedMessage = messageCodeToTextMap.get(messageCode);
		}
		if (localizedMessage != null) {
			return localizedMessage;
		} else {
			if (curlyBraces) {
				return ("{" + messageCode + "}");
			} else {
				return messageCode;
			}
		}
	}

	public void populate() throws Exception {
		Context ctx = null;
		try {
			ctx = new Context("fetch-telephony-messages");
			populate(ctx);
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	public synchronized void populate(Context ctx) throws Exception {

		// -------------------------------------------------
		// retrieving all rows with the provided provider-id
		// and iterating through the rows to form lang -> (message-code -> text) mapping
		// -------------------------------------------------

		Statement ps = ctx.prepareStatement("SELECT message_code, lang_id, message_text FROM PPS_TELE_PROVIDER_MESSAGES WHERE provider_id = ? ORDER BY lang_id, message_code");
		int index = 1;
		ps.setLong(index++, providerId.longValue());
		Rows rows = ps.getRows();
		Iterator<Row> iterator = rows.iterator();
		// Grouping relies on the ORDER BY lang_id: rows (de,a), (de,b), (en,a) close the de map
		// when en first appears, giving de={a,b} and en={a}.
		String lastLanguage = null;
		boolean firstEntry = true;
		Map<String, Map<String, String>> newLangToMsgMap = new HashMap<String, Map<String, String>>();
		Map<String, String> msgIdToStringMap = new ConcurrentHashMap<>();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			String currentLanguage = row.getString(TeleProviderMessage.LANG_ID);
			if (firstEntry) {
				firstEntry = false;
			} else {
				if (!lastLanguage.equals(currentLanguage)) {
					newLangToMsgMap.put(lastLanguage, msgIdToStringMap);
					msgIdToStringMap = new ConcurrentHashMap<String, String>();
				}
			}
			msgIdToStringMap.put(row.getString(TeleProviderMessage.MESSAGE_CODE), row.getString(TeleProviderMessage.MESSAGE_TEXT));
			lastLanguage = currentLanguage;
		}
		// With no rows lastLanguage stays null, nothing is added, and the retainAll below empties
		// the cache.
		if (lastLanguage != null) {
			newLangToMsgMap.put(lastLanguage, msgIdToStringMap);
		}
		// Adding before removing means a language present in both loads is replaced in place
		// rather than briefly missing.
		langToMsgMap.putAll(newLangToMsgMap);
		langToMsgMap.keySet().retainAll(newLangToMsgMap.keySet());
		lastFetchTime = System.currentTimeMillis();
	}
}
