/*
 * Caches localized telephony messages per provider, keyed by provider database id, and resolves
 * prefixed message codes against that cache. populate refreshes an existing entry with the context
 * or creates one with it, while fetchMessage creates a context-free entry on first use. Both check
 * and insert under a lock on the map, so each provider gets one entry.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalizedTelephonyMessages {
    private final static Logger logger = LogManager.getLogger(LocalizedTelephonyMessages.class);
    private final static Map<Long, LocalizedProviderMessages> providerIdToLangMap = new ConcurrentHashMap<>();

    public static void populate(Id providerID, Context ctx) throws Exception {
        Long providerId = providerID.getDatabaseId();
        synchronized (providerIdToLangMap) {
            if (providerIdToLangMap.containsKey(providerId)) {
                providerIdToLangMap.get(providerId).populate(ctx);
            } else {
                providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId, ctx));
            }
        }
    }

    public static String fetchMessage(String langId, String messageCode) throws Exception {
        String localizedMessage = null;
        try {
            // The provider id sits between the first character and the first colon; the key runs
            // from after the colon to just before the last character. For example, [12:WELCOME]
            // gives provider 12 and key WELCOME.
            Long providerId = Long.valueOf(messageCode.substring(1, messageCode.indexOf(":")));
            synchronized (providerIdToLangMap) {
                if (!providerIdToLangMap.containsKey(providerId)) {
                    providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId));
                }
            }
            messageCode = messageCode.substring(messageCode.indexOf(":") + 1, messageCode.length() - 1);
            localizedMessage = providerIdToLangMap.get(providerId).fetchMessage(langId, messageCode);
        } catch (Exception ex) {
            logger.warn("Exception while localizing the telephony message, returning back the message code: " + messageCode, ex);
            // If parsing already got past the trim, the fallback is the trimmed key rather than
            // the raw code.
            localizedMessage = messageCode;
        }
        return localizedMessage;
    }
}
