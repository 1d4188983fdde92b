package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/** String helpers shared by the request framework, DAL and servlets. */
public final class TextUtil
{
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z0-9_\\-]+");
    private static final Pattern HTML = Pattern.compile("<[A-Za-z/!?][^>]*>|&#?\\w+;");
    /** Comma-separated method names (Class.method) that run as stored procedures; "*" means all. */
    private static final String SP_METHODS_PROPERTY = "DB_STORED_PROCEDURE_METHODS";

    private TextUtil() {}

    /** Replaces every occurrence of the literal {@code from}; null text stays null. */
    public static String replace(String text, String from, String to)
    {
        if (text == null || from == null || from.isEmpty()) return text;
        return text.replace(from, to == null ? "" : to);
    }

    public static boolean isBlankOrNull(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    public static int parseInt(String s, int defaultValue)
    {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return defaultValue; }
    }

    public static String base64encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes standard base64, tolerating line breaks and other non-alphabet characters. */
    public static byte[] base64decode(String s)
    {
        return Base64.getMimeDecoder().decode(s);
    }

    /** Hex digest (lower case) of the UTF-8 bytes of {@code message}. */
    public static String generateMessageDigest(String message, String algorithm) throws Exception
    {
        byte[] d = MessageDigest.getInstance(algorithm).digest(message.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    public static String formatBytes(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        String units = "KMGTPE";
        int u = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format("%.1f %sB", bytes / (double) (1L << (u * 10)), units.charAt(u - 1));
    }

    public static String formatBytes(Long bytes)
    {
        return bytes == null ? "null" : formatBytes(bytes.longValue());
    }

    public static String removeCRLF(String s)
    {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    public static String encodeVerticalBar(String s)
    {
        return s == null ? null : s.replace("|", "%7C");
    }

    /** A value as it may be written to a log: line breaks dropped so one entry stays one line. */
    public static String getLogString(String s)
    {
        return removeCRLF(s);
    }

    /** Keeps the first four characters of a secret and masks the rest, for logs. */
    public static String obfuscateSensitiveData(String s)
    {
        if (s == null) return null;
        int keep = Math.min(4, s.length() / 2);
        return s.substring(0, keep) + "****";
    }

    public static boolean isValidSQLIdentifier(String s)
    {
        return s != null && SQL_IDENTIFIER.matcher(s).matches();
    }

    public static String arrayToString(Object[] a)
    {
        return Arrays.deepToString(a);
    }

    /** "{k=v, ...}" with array values expanded and values of password-like keys masked. */
    public static String mapToString(Map<?, ?> map)
    {
        if (map == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> e : map.entrySet())
        {
            if (sb.length() > 1) sb.append(", ");
            Object v = e.getValue();
            String key = String.valueOf(e.getKey());
            String value = v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v);
            sb.append(key).append('=').append(key.toLowerCase().contains("password") ? "****" : value);
        }
        return sb.append('}').toString();
    }

    public static String toCsvString(Collection<String> values)
    {
        return values == null ? "" : String.join(",", values);
    }

    /** Trimmed, non-empty tokens of {@code s} split at {@code delim}. */
    public static Iterator<String> tokenize(String s, char delim)
    {
        List<String> list = new ArrayList<String>();
        if (s != null)
            for (String t : s.split(Pattern.quote(String.valueOf(delim))))
                if (!t.trim().isEmpty()) list.add(t.trim());
        return list.iterator();
    }

    /** Splits one CSV line: fields may be double-quoted, with "" standing for a quote inside. */
    public static List<String> csvParse(String line) throws Exception
    {
        List<String> out = new ArrayList<String>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                if (c != '"') f.append(c);
                else if (i + 1 < line.length() && line.charAt(i + 1) == '"') { f.append('"'); i++; }
                else quoted = false;
            }
            else if (c == '"') quoted = true;
            else if (c == ',') { out.add(f.toString()); f.setLength(0); }
            else f.append(c);
        }
        if (quoted) throw new Exception("Unterminated quoted field in CSV line: " + line);
        out.add(f.toString());
        return out;
    }

    public static String getFullName(String first, String last)
    {
        return ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
    }

    public static boolean hasDigits(String s)
    {
        return s != null && s.chars().anyMatch(Character::isDigit);
    }

    public static boolean hasCapitalLetters(String s)
    {
        return s != null && s.chars().anyMatch(Character::isUpperCase);
    }

    /** True when {@code s} holds at least one of the characters in {@code chars}. */
    public static boolean hasChar(String s, String chars)
    {
        if (s == null || chars == null) return false;
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) >= 0) return true;
        return false;
    }

    /** True when the text holds a markup tag or a character entity. */
    public static boolean stringContainHtml(String s)
    {
        return s != null && HTML.matcher(s).find();
    }

    public static String elementToString(Element e)
    {
        return e == null ? null : new XMLOutputter().outputString(e);
    }

    /** Whether a DAL method named "Class.method" is configured to run through its stored procedure. */
    public static boolean shouldMethodUseStoredProcedure(String method)
    {
        String list = ConfigProperty.propertyMap.get(SP_METHODS_PROPERTY);
        if (list == null) return false;
        for (String m : list.split(","))
            if (m.trim().equals("*") || m.trim().equalsIgnoreCase(method)) return true;
        return false;
    }
}
