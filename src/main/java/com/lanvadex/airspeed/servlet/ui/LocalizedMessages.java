package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class LocalizedMessages {
    /** Logging category. */
    private static final Logger logger =
    Logger.getLogger(LocalizedMessages.class);

    private static Map<String,Map<String,Object>> m_languageMap = new HashMap<String,Map<String,Object>>();

    private static Map<String,String> m_langFiles = new HashMap<String,String>();

    private LocalizedMessages() {}

    public static void setMessage(String mesgId, String langId,
    String mesg ) {
        
        Map<String,Object> lang = m_languageMap.get(langId);
            lang.put(mesgId, mesg);
    }

    public static String addLanguage(String languageFile) throws Exception {
        if (m_langFiles.containsKey(languageFile) ) {
            return m_langFiles.get(languageFile);
        }

        Element root = SAXParserFactory.getSAXBuilder().build(new File(languageFile)).getRootElement();
        List children = root.getChildren();
        String langId = root.getAttributeValue("lang");
        String baseLanguage = root.getAttributeValue("base");
    String override = root.getAttributeValue("override");
    boolean allowOverride = null != override && "true".equalsIgnoreCase(override);

        // language ids are kept lowercase; several message files may share
        // one language id and are grouped into the same structure.
        langId = langId.toLowerCase();

        // with multiple-language support, an existing langId may be passed in.
        // if that's the case, collect the previous map and add messages to that
        // collection.
        Map<String,Object> lang = m_languageMap.get(langId);
        if (null == lang) {
            if (null == baseLanguage) {
                lang = new HashMap<String,Object>();
            } else {
                // this language defines another base language, so we need
                // to copy all the messages from that language. we copy
                // since we don't know if this language will write additional
                // messages.
                Map<String,Object> base = m_languageMap.get(baseLanguage.toLowerCase());
                if (base == null) {
                    throw new Exception(languageFile + " loaded before base language '" + baseLanguage + "'." );
                }

                lang = new HashMap<String,Object>(base);
            }
        }

        String langName = null;
        Iterator iter = children.iterator();
        while (iter.hasNext() ) {
            Element child = (Element)iter.next();
            String id = child.getAttributeValue("id");

            // messages with child elements are kept as the element itself
            Object value;
            if (child.getChildren().size() > 0 ) {
                value = child;
                iter.remove();
            } else {
                value = id.endsWith("-no-trim") ? child.getText() : child.getTextTrim(); // ids ending in "-no-trim" keep
                                                                // leading/trailing whitespace
                if (id.equals("lang-name")) { // full language name, not the ISO code
                    langName = (String)value;
                }
            }

            Object old = lang.put(id, value);

            if (null != old && ! allowOverride) {
                throw new Exception("Duplicate message '" + id + "' in file '" + languageFile + "'.");
            }
        }

        m_languageMap.put(langId, lang);
        m_langFiles.put(languageFile, langId);

        // save the locale into our prefs
        LocalizationPrefs.addLocale(langId, langName);

        logger.info("LocalizedMessage.addLanguage(), processed language: " + langId + ", file: " + languageFile);
        return langId;
    }

    public static void reset() {
        m_languageMap = new HashMap<String,Map<String,Object>>();
        m_langFiles = new HashMap<String,String>();
    }

    // languages are handed to us as the user specifies them and are mostly
    // not validated, so this checks whether such a language has been loaded.
    public static boolean hasLanguage(String lang) {

        boolean retval = false;
        if (lang != null) {
            // our languages all have lower cased strings (e.g. en-us).
            lang = lang.toLowerCase();
            if (m_languageMap.get(lang) != null) {
                retval = true;
            }
        }
        return retval;
    }

    public static Iterator<String> getAllLanguages() {
        return m_languageMap.keySet().iterator();
    }

    public static Object getMessage(String langId, String mesgId) {
        return getMessage(langId, mesgId, true);
    }

    public static Object getMessage(String langId, String mesgId, boolean mustExist) {

        Map<String,Object> lang = null;
        Object message = null;

        // langIds are lowercase.
        langId = langId.toLowerCase();

        lang = m_languageMap.get(langId);

        if (null == lang) {
            throw new RuntimeException("Language '" + langId + "'" +
            									" does not exist.");
        }

        message = lang.get(mesgId);

        if (null == message) {
            message = ConfigProperty.getPropertyMap().get(mesgId);
        }

        if (mustExist && null == message ) {
        	if (ConfigProperty.cacheXSL) {
        		throw new RuntimeException("Message '" + mesgId + "'" +
        				" does not exist in language '" + langId + "'.");
        	} else {
        		return "######## MESSAGE '" + mesgId + "' DOES NOT EXIST IN LANGUAGE '" + langId + "' ########";
        	}
        }
        return message;
    }

    public final static void main(String[] args) throws Exception {
        String lang = LocalizedMessages.addLanguage(args[0]);
        System.out.println("language: " + lang);
        for (int i = 1; i < args.length; i++ ) {
            System.out.println("  " + args[i] + ": " + LocalizedMessages.getMessage(lang, args[i]).toString());
        }
    }
}
