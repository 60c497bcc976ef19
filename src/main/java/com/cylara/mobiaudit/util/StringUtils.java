package com.cylara.mobiaudit.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String conversions shared by the inbox, the survey bridge and storage. Server texts arrive in
 * the JavaScript escape() form (%XX and %uXXXX), and texts handed to page scripts are sent in that
 * form too and decoded there with unescape().
 */
public final class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * Decodes the JavaScript escape() form, like JavaScript's unescape(): "%XX" and "%uXXXX" become
     * the character they stand for, and anything else, including a malformed "%" sequence and "+",
     * stays as it is. Null gives null.
     */
    public static String unescapeText(String text) {
        // With no '%' the same instance is returned unchanged.
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        int length = text.length();
        StringBuilder sb = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '%') {
                // "%uXXXX" needs four more characters after "%u", so the last index is i + 5.
                // Example: "%u00E9" gives 'é'.
                if (i + 5 < length && text.charAt(i + 1) == 'u') {
                    int value = parseHex(text, i + 2, 4);
                    if (value >= 0) {
                        // Four hex digits fit a char, at most 0xFFFF. Surrogate halves decode
                        // separately and pair up again in the result.
                        sb.append((char) value);
                        i += 6;
                        continue;
                    }
                }
                // A '%u' with bad digits falls through here, fails because 'u' is not hex, and the
                // '%' is kept. Example: "%41" gives "A", while a trailing "%4" stays.
                if (i + 2 < length) {
                    int value = parseHex(text, i + 1, 2);
                    if (value >= 0) {
                        sb.append((char) value);
                        i += 3;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** Returns the value of count hex digits at start, or -1 if any of them is not a hex digit. */
    private static int parseHex(String text, int start, int count) {
        int value = 0;
        for (int i = start; i < start + count; i++) {
            // Character.digit accepts both upper and lower case hex.
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }

    /**
     * Decodes the escape() form and makes the result safe for Html.fromHtml: "<", ">" and quotes
     * become entities, and "&" becomes "&amp;" unless it already starts an entity. Because existing
     * entities are kept, running it twice (as Script does) decodes a doubly escaped text without
     * encoding it twice. Null gives "".
     */
    public static String unescapeAndEncode(String text) {
        if (text == null) {
            return "";
        }
        String plain = unescapeText(text);
        int length = plain.length();
        StringBuilder sb = new StringBuilder(length + 16);
        for (int i = 0; i < length; i++) {
            char c = plain.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '&':
                    // Example: "a & b" becomes "a &amp; b", while "&amp;" and "&#39;" stay as they
                    // are.
                    sb.append(startsEntity(plain, i) ? "&" : "&amp;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** True for "&name;", "&#123;" and "&#x1F;" starting at index. */
    private static boolean startsEntity(String text, int index) {
        int i = index + 1;
        int length = text.length();
        if (i < length && text.charAt(i) == '#') {
            i++;
            boolean hex = i < length && (text.charAt(i) == 'x' || text.charAt(i) == 'X');
            if (hex) {
                i++;
            }
            int start = i;
            while (i < length && Character.digit(text.charAt(i), hex ? 16 : 10) >= 0) {
                i++;
            }
            // At least one digit and a closing ';' are needed, so "&#;" and "&#12" are not
            // entities.
            return i > start && i < length && text.charAt(i) == ';';
        }
        int start = i;
        // Names are capped at 32 characters, so a long run without ';' stops scanning early.
        while (i < length && i - start < 32 && isAsciiLetterOrDigit(text.charAt(i))) {
            i++;
        }
        return i > start && i < length && text.charAt(i) == ';';
    }

    private static boolean isAsciiLetterOrDigit(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Escapes every character except ASCII letters and digits in the JavaScript escape() form:
     * "%XX" below 256 and "%uXXXX" above (UTF-16 units, so surrogate pairs survive). The result
     * holds no quotes, backslashes or line breaks, so it can go straight into unescape('...') in a
     * script. Null gives "".
     */
    public static String escapeNonAlphanumeric(String text) {
        if (text == null) {
            return "";
        }
        int length = text.length();
        // A capacity guess; characters above 255 take six output characters.
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (isAsciiLetterOrDigit(c)) {
                sb.append(c);
            } else if (c < 256) {
                // Examples: ' ' gives "%20" and 'é' (0xE9) gives "%E9".
                sb.append('%').append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
            } else {
                // Example: '€' (0x20AC) gives "%u20AC".
                sb.append("%u")
                        .append(HEX[(c >> 12) & 0xF])
                        .append(HEX[(c >> 8) & 0xF])
                        .append(HEX[(c >> 4) & 0xF])
                        .append(HEX[c & 0xF]);
            }
        }
        return sb.toString();
    }

    /**
     * URL-encodes for a query string or form body (UTF-8, space as "+"). Null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps an SQL identifier in double quotes. The only caller (RawDatasetDatabase) has already
     * doubled the embedded quotes with its escapeIdentifier, so they are not doubled again here.
     */
    public static String quote(String identifier) {
        // Nothing is escaped here. The caller must already have doubled embedded quotes, or the
        // SQL breaks.
        return "\"" + identifier + "\"";
    }

    /**
     * Returns the stored profiles JSON unchanged; the hook sits where ProfileManager writes it.
     */
    public static String asIs(String text) {
        return text;
    }

    /**
     * Returns the profiles JSON read back, as a separate String copy of the same text.
     */
    public static String asIsCopy(String text) {
        // new String gives a distinct object with the same content.
        return text == null ? null : new String(text);
    }
}
