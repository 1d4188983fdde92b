/*
 * Expands brace-delimited placeholders in a string by looking each one up in a caller-supplied
 * property map, then in the global configuration map, or by applying a prefixed function such as
 * if:, if-not:, match:, equals:, escape:, ical-date:, encode-quoted-printable: or message-id:.
 * Every public formatDetails overload funnels into one private recursive scanner that carries a
 * depth counter and two flags governing names that cannot be resolved. Quoted-printable encoding
 * and ISO-8601 to iCalendar date conversion serve those functions and are also callable directly.
 * formatRange separately condenses a comma-separated list of identifiers into sorted, hyphenated
 * runs.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Expands {variable} templates against a property map, supporting nested
 * variables and a few functions such as if:, if-not:, match: and equals:.
 */
public class TemplateUtil {

    private final static Logger logger = Logger.getLogger(TemplateUtil.class);
    /**
     * Taken from ConfigProperty when the class loads; consulted only after propertyMap misses and
     * the key has no colon, and values found here are always re-expanded.
     */
    private static Map<String, String> configProperties = ConfigProperty.getPropertyMap();

    private TemplateUtil() {
    }

    public static String formatDetails(String s, Map<String, String> properties,
                                       boolean allowUnknownVariables)
            throws Exception {
        return formatDetails(s, properties, 0, allowUnknownVariables, false);
    }

    public static String formatDetails(String s, Map<String, String> properties,
                                       boolean allowUnknownVariables, boolean keepUnknownVariables)
            throws Exception {
        return formatDetails(s, properties, 0, allowUnknownVariables, keepUnknownVariables);
    }

    public static String formatDetails(String s, Map<String, String> propertyMap)
            throws Exception {
        return formatDetails(s, propertyMap, 0);
    }


    /**
     * Lets a caller continue at a given nesting depth; unresolved names are silently dropped.
     */
    public static String formatDetails(String s, Map<String, String> propertyMap, int depth)
            throws Exception {
        return formatDetails(s, propertyMap, depth, true, false);
    }

    /**
     * Copies text outside braces, replaces each top-level {...} group, and stops at a '{' with no
     * closing '}', appending the rest verbatim. Lookup order is exact key in propertyMap, then
     * colon functions, then configProperties, then unknown-name handling.
     */
    private static String formatDetails(String s, Map<String, String> propertyMap, int depth,
                                        boolean allowUnknownVariables, boolean keepUnknownVariables)
            throws Exception {

        // disable ical for skipped domains
        if (ConfigProperty.skipIcalDomains != null
            && propertyMap.containsKey("email-to") && propertyMap.containsKey("email-vcal")) {
            // Runs at every recursion level and mutates the caller's map: email-vcal becomes
            // "false" when the lowercased email-to contains any comma-separated token of
            // skipIcalDomains, compared as written.
            String s1 = propertyMap.get("email-to");
            if (s1 != null) {
                StringTokenizer st = new StringTokenizer(ConfigProperty.skipIcalDomains, ",");
                while (st.hasMoreTokens()) {
                    if (s1.toLowerCase().indexOf(st.nextToken()) != -1) {
                        propertyMap.put("email-vcal", "false");
                    }
                }
            }
        }

        // Depths 0 through 32 are accepted, so a value that refers to itself ends with this
        // exception rather than unbounded recursion.
        if (depth > 32) {
            throw new RuntimeException("formatDetails: Nesting depth exceeded.");
        }

        StringBuilder sb = new StringBuilder(256);

        int idxStart = -1;
        int idxEnd = -1;
        while (-1 != (idxStart = s.indexOf('{'))) {
            if (idxStart > 0) {
                sb.append(s.substring(0, idxStart));
            }

            // openBraces counts nesting so that "{a{b}c}" yields the single key "a{b}c".
            int openBraces = 1;
            idxEnd = -1;
            int idx = idxStart + 1;

            // Will hold the first comma at nesting level one, which splits a function's parameter
            // from its second argument.
            int idxComma = -1;

            while (true) {
                idxEnd = s.indexOf('}', idx);
                int idxOpen = s.indexOf('{', idx);
                if (-1 == idxEnd) {
                    return sb.append(s.substring(idxStart)).toString();
                } else if (1 == openBraces && -1 == idxComma) {
                    idxComma = s.indexOf(',', idx);

                    if (idxComma > 0) {
                        // A brace before the comma means the comma is nested or outside the group,
                        // so it is discarded and searched again once the level returns to one.
                        if ((idxOpen > 0 && idxOpen < idxComma)
                            || (idxEnd > 0 && idxEnd < idxComma)) {
                            idxComma = -1;
                        }
                    }
                }

                // Whichever brace comes first moves the cursor and adjusts the nesting count.
                if ((idxOpen > -1) && (idxOpen < idxEnd)) {
                    openBraces++;
                    idx = idxOpen + 1;
                } else {
                    openBraces--;
                    idx = idxEnd + 1;
                }

                if (openBraces <= 0) {
                    break;
                }
            }

            // The key excludes the outer braces; s is narrowed to the text after the group.
            String key = s.substring(idxStart + 1, idxEnd);
            s = s.substring(idxEnd + 1);

            if (propertyMap.containsKey(key)) {
                String value = propertyMap.get(key);
                // A null mapping counts as empty; a value is re-expanded only when it contains
                // '{'.
                value = value == null ? "" : value;
                if (value.indexOf('{') > -1) {
                    value = formatDetails(value, propertyMap, depth + 1, allowUnknownVariables,
                                          keepUnknownVariables);
                }
                sb.append(value);

            } else {
                if (key.indexOf(':') > -1) {
                    if (idxComma > -1) {
                        // idxComma becomes the comma's offset within key plus one. For
                        // "{if:x,yes}": comma at 5, key "if:x,yes", param = key.substring(3, 4) =
                        // "x", value = key.substring(5) = "yes".
                        idxComma -= idxStart;
                        int idxColon = key.indexOf(':');

                        String param = formatDetails(key.substring(idxColon + 1, idxComma - 1),
                                                     propertyMap, depth + 1, allowUnknownVariables,
                                                     keepUnknownVariables);

                        String value = formatDetails(key.substring(idxComma), propertyMap,
                                                     depth + 1, allowUnknownVariables,
                                                     keepUnknownVariables);

                        // Both param and value are expanded before the test, so the value's
                        // variables are resolved, and can throw, even when it is not appended. An
                        // unrecognised prefix appends nothing.
                        if (key.startsWith("if:")) {
                            if (param.length() > 0) {
                                sb.append(value);
                            }
                        } else if (key.startsWith("if-not:")) {
                            if (param.length() == 0) {
                                sb.append(value);
                            }
                        } else if (key.startsWith("match:")) {
                            // Appends "true" when param contains value as a substring, else
                            // nothing; an empty result is what if: and if-not: treat as false.
                            if (-1 < param.indexOf(value)) {
                                sb.append("true");
                            }
                        } else if (key.startsWith("equals:")) {
                            if (param.equals(value)) {
                                sb.append("true");
                            }

                        } else if (key.startsWith("encode-quoted-printable:")) {
                            // Here the second argument is used as the charset name.
                            sb.append(encodeQuotedPrintable(param, value));
                        } else if (key.startsWith("message-id:")) {
                            sb.append(LocalizedMessages.getMessage(param, value));
                        }

                    } else {
                        // Single-argument functions take everything after the first colon as their
                        // input.
                        if (key.startsWith("encode-quoted-printable:")) {
                            sb.append(encodeQuotedPrintable(formatDetails(
                                key.substring(key.indexOf(":") + 1), propertyMap, depth + 1,
                                allowUnknownVariables, keepUnknownVariables)));
                        } else if (key.startsWith("escape:")) {
                            // Doubles every backslash in the expanded text.
                            sb.append(TextUtil.replace(formatDetails(
                                key.substring(key.indexOf(":") + 1), propertyMap, depth + 1,
                                allowUnknownVariables, keepUnknownVariables), "\\", "\\\\"));
                        } else if (key.startsWith("ical-date:")) {
                            sb.append(icalDate(formatDetails(key.substring(key.indexOf(":") + 1),
                                                             propertyMap, depth + 1,
                                                             allowUnknownVariables,
                                                             keepUnknownVariables)));
                        }
                    }
                } else if (configProperties.containsKey(key)) {
                    String value = configProperties.get(key);
                    sb.append(formatDetails(value, propertyMap, depth + 1, allowUnknownVariables,
                                            keepUnknownVariables));
                } else {
                    // An unknown name containing a comma, or any unknown name when
                    // keepUnknownVariables is set, is written back as "{key}"; otherwise it is
                    // dropped or StatusException.Invalid.Missing is thrown.
                    if (key.indexOf(',') < 0 && !keepUnknownVariables) {
                        if (allowUnknownVariables) {
                            // ignore it
                        } else {
                            throw new StatusException.Invalid.Missing(key, 0);
                        }
                    } else {
                        sb.append("{");
                        sb.append(key);
                        sb.append("}");
                    }
                }
            }
        }
        // Appends whatever follows the last group.
        sb.append(s);

        return sb.toString();
    }

    public static Object encodeQuotedPrintable(String s) throws Exception {
        return encodeQuotedPrintable(s, "UTF-8");
    }

    /**
     * Escapes each byte of s in the given charset, so "é" in UTF-8 (bytes C3 A9) becomes "=C3=A9".
     */
    private static Object encodeQuotedPrintable(String s, String charSet) throws Exception {
        byte[] bytes = s.getBytes(charSet);
        StringBuilder sb = new StringBuilder();
        boolean encode = false;
        for (int j = 0; j < bytes.length; j++) {
            int c = bytes[j] & 0xFF;
            encode = encode(c, sb, encode, charSet);
        }
        return sb.toString();
    }

    private static boolean encode(int c, StringBuilder sb, boolean encode, String charSet) {
        // Printable ASCII 32 to 126 except '=' (61) is copied; a line feed becomes "=0A=" plus a
        // CRLF soft break; other bytes become two uppercase hex digits, padded below 16, so tab
        // gives "=09" and '=' gives "=3D". The result reports whether the byte was escaped.
        if (((c >= 32) && (c <= 126)) && (c != 61)) {
            sb.append((char) c);
            return false;
        } else {
            if (c == 10) {
                sb.append("=0A=\r\n");
            } else if (c < 16) {
                sb.append("=0").append(Integer.toHexString(c).toUpperCase());
            } else {
                sb.append('=').append(Integer.toHexString(c).toUpperCase());
            }
            return true;
        }
    }

    /**
     * Both formatters work in UTC, and the iCalendar output ends with a literal Z.
     */
    private static final SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat ICAL_DATE_FORMAT = new SimpleDateFormat(
        "yyyyMMdd'T'HHmmss'Z'");

    static {
        ISO8601_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        ICAL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String icalDate(String sDate) {
        // Any failure, including a null input, returns sDate as it stands at that point, already
        // without the offset colon if that step ran.
        try {
            // A 29-character input with ':' at index 26 has an offset written like "+01:00";
            // removing the colon gives "+0100", the form pattern letter Z parses.
            if (sDate.length() == 29 && sDate.charAt(26) == ':') {
                sDate = sDate.substring(0, 26) + sDate.substring(27);
            }

            // SimpleDateFormat keeps parse state, so both formatters are used only while holding
            // this one lock.
            synchronized (ISO8601_DATE_FORMAT) {
                Date date = ISO8601_DATE_FORMAT.parse(sDate);
                return ICAL_DATE_FORMAT.format(date);
            }
        } catch (Exception ex) {
            // couldn't parse, return the input unchanged
            return sDate;
        }
    }

    /**
     * Sorts the tokens and joins consecutive integers into runs: "3,1,2,5" gives "1-3, 5", "1,3"
     * gives "1, 3", and an empty or comma-only string gives "".
     */
    public static String formatRange(String key) {
        StringBuilder sb = new StringBuilder();
        int lastindex = -999;
        int firstindex = -999;
        SortedMap map = new TreeMap();
        StringTokenizer tok = new StringTokenizer(key, ",");
        while (tok.hasMoreElements()) {
            String next = tok.nextToken();
            if (next.length() > 0) {
                if ((next.length() < 5) && (Character.isDigit(next.charAt(0)))) {
                    // Numeric tokens shorter than five characters are zero-padded in the sort key
                    // so "10" follows "9"; equal keys collapse duplicates.
                    map.put("00000".substring(next.length()) + next, next);
                } else {
                    map.put(next, next);
                }
            }
        }

        int counter = 0;
        Iterator i = map.values().iterator();
        while (i.hasNext()) {
            String current = (String) i.next();

            // -999 marks both a token TextUtil.parseInt cannot read and the state of having no
            // open run.
            int currentindex = TextUtil.parseInt(current, -999);

            if (-999 != currentindex && currentindex == lastindex + 1) {
                lastindex = currentindex;
            }

            // Closes a run when the next number breaks the sequence or the list ends: a run of two
            // or more gets "-last, ", a lone number just ", ".
            if ((lastindex != currentindex || !i.hasNext()) && lastindex != -999) {
                if (firstindex == lastindex) {
                    sb.append(", ");
                } else {
                    sb.append("-");
                    sb.append(String.valueOf(lastindex));
                    sb.append(", ");
                    counter++;
                }
            }

            if (lastindex == currentindex && currentindex != -999) {
                // inside a run; the range end is written when the run closes
            } else if (-999 != currentindex && lastindex != currentindex && i.hasNext()) {
                lastindex = currentindex;
                firstindex = currentindex;
                sb.append(current);
                counter++;
            } else {
                // this handles the last one
                // or identifiers that are non-numeric
                sb.append(current);
                sb.append(", ");
                counter++;
                lastindex = -999;
                firstindex = -999;
            }
        }

        // counter only signals that something was written; every item ends with ", ", so the final
        // two characters are cut.
        key = "";
        if (counter > 0) {
            key += sb.substring(0, sb.length() - 2);
        }
        return key;
    }

}
