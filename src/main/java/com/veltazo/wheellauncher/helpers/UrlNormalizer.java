/*
 * normalize gives every later step one canonical form: getHost runs it first, so toDisplayName
 * always parses text that starts with a scheme. Both methods split off the host with hostEnd,
 * which ends the authority at the first slash, question mark or hash. User info and port therefore
 * stay inside the host during normalize and are only stripped when a display name is built.
 */
package com.veltazo.wheellauncher.helpers;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a typed web address into a fetchable URL and a short name for the wheel label.
 */
public class UrlNormalizer {

    /**
     * A scheme must start with a letter, followed by letters, digits, plus, dot or hyphen; DOTALL
     * lets the rest also match across line breaks.
     */
    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*)://(.*)$", Pattern.DOTALL);

    /**
     * Trims the text, adds "https://" when it has no scheme (plain http is refused by default on
     * current Android), and lower-cases the scheme and the host. Path, query and fragment are
     * kept as typed. "Example.COM/News" gives "https://example.com/News". Never throws; null
     * gives "".
     */
    public static String normalize(String url) {
        if (url == null) {
            return "";
        }
        String text = url.trim();
        String scheme = "https";
        Matcher m = SCHEME.matcher(text);
        if (m.matches()) {
            scheme = m.group(1).toLowerCase(Locale.US);
            text = m.group(2);
        }
        int end = hostEnd(text);
        String host = text.substring(0, end);
        String rest = text.substring(end);
        return scheme + "://" + host.toLowerCase(Locale.US) + rest;
    }

    /**
     * A name taken from the host: leading "www." and the top-level domain (with a short
     * second-level part such as "co" in "co.uk") are dropped, and the label left nearest the
     * domain is capitalised. "https://mail.google.com/x" gives "Google", "bbc.co.uk" gives "Bbc".
     * An IP address or a one-label host is returned as it is.
     */
    public static String toDisplayName(String url) {
        String host = getHost(url);
        if (host.length() == 0 || host.matches("[0-9.]+") || host.startsWith("[")) {
            return host;
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        String[] labels = host.split("\\.");
        int last = labels.length - 1;
        if (last > 0) {
            last--;
            // For "news.bbc.co.uk" last starts at 3 ("uk") and drops to 2 ("co"); "co" has at most
            // three letters and "uk" exactly two, so it drops to 1, giving "bbc".
            if (last > 0 && labels[last].length() <= 3 && labels[last + 1].length() == 2) {
                last--;
            }
        }
        String name = labels[last];
        // An empty label, as in "a..com", falls back to the whole host.
        if (name.length() == 0) {
            return host;
        }
        return name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
    }

    /**
     * The host of the normalized url, without user info or port.
     */
    private static String getHost(String url) {
        String text = normalize(url);
        text = text.substring(text.indexOf("://") + 3);
        String host = text.substring(0, hostEnd(text));
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.lastIndexOf(':');
        // A bracketed IPv6 host without a port ends in "]", and the colons inside it must not be
        // cut.
        if (colon >= 0 && !host.endsWith("]")) {
            host = host.substring(0, colon);
        }
        return host;
    }

    private static int hostEnd(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return i;
            }
        }
        return text.length();
    }
}
