package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class LocalizedTelephonyMessages {

	private static final Logger logger =
		Logger.getLogger(LocalizedTelephonyMessages.class);

	private static final Map<Long, LocalizedProviderMessages> providerIdToLangMap = new ConcurrentHashMap<Long, LocalizedProviderMessages>();

	public static void populate(Id providerID, Context ctx) throws Exception {
		Long providerId = providerID.getDatabaseId();
		synchronized (providerIdToLangMap) {
			if (providerIdToLangMap.containsKey(providerId)) {
				// if provider id already present, repopulate its messages
				providerIdToLangMap.get(providerId).populate(ctx);
			} else {
				providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId, ctx));
			}
		}
	}

	/**
	 * 
	 * @param langId - locale supported
	 * @param messageCode - expected in representation like : {194014369732:cxb} 
	 * @return Localized Message
	 * @throws Exception
	 */
	public static String fetchMessage(String langId, String messageCode) throws Exception {

		String localizedMessage = null;
		try {
			Long providerId = new Long(messageCode.substring(1, messageCode.indexOf(":")));
			if (!providerIdToLangMap.containsKey(providerId)) {
				synchronized (providerIdToLangMap) {
					if (!providerIdToLangMap.containsKey(providerId)) {
						// if provider id is not loaded yet, lazy load it
						providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId));
					}
				}
			}
			messageCode = messageCode.substring(messageCode.indexOf(":") + 1, messageCode.length() - 1);
			localizedMessage = providerIdToLangMap.get(providerId).fetchMessage(langId, messageCode);
		} catch (Exception ex) {
			//We do not want to echo back the exception so we handle and process exception internally and provide default messages
			logger.warn("Exception while localizing the telephony message, returning back the message code: " + messageCode, ex);
			localizedMessage = messageCode;
		}

		return localizedMessage;
	}

}
