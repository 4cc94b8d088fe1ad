/*
 * Chooses an icon URL from a parsed jsoup Document in falling priority. It tries touch icons
 * first, then plain icon links (both through findLargest, which skips SVG and keeps the largest
 * declared size), then og:image, and last the host's favicon path. The lazily created singleton
 * holds no state, so every call depends only on the document passed in.
 */
package com.veltazo.wheellauncher.web;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URL;
import java.util.Locale;

/**
 * Reads what the wheel needs from a fetched page: the URL of its best icon.
 */
public class HtmlSanitizer {

    private static HtmlSanitizer instance;

    public static synchronized HtmlSanitizer getInstance() {
        if (instance == null) {
            instance = new HtmlSanitizer();
        }
        return instance;
    }

    /**
     * Returns an absolute icon URL, never null or empty. The largest apple-touch-icon wins, then
     * the largest "icon"/"shortcut icon" link, then og:image; SVG links are skipped because
     * BitmapFactory cannot decode them. With none of these, /favicon.ico of the page's host.
     * Relative links are resolved against the document's base URI.
     */
    public String getIconUrl(Document document) {
        // rel~= matches the rel attribute by regex, case-insensitive, with the token anywhere
        // among the rel words.
        String best = findLargest(document, "link[rel~=(?i)(^|\\s)apple-touch-icon(-precomposed)?(\\s|$)][href]");
        if (best == null) {
            // The word-boundary pattern also matches "shortcut icon", because icon may be any
            // whitespace-separated token.
            best = findLargest(document, "link[rel~=(?i)(^|\\s)icon(\\s|$)][href]");
        }
        if (best == null) {
            Element og = document.selectFirst("meta[property=og:image][content]");
            // absUrl gives an empty string when the content cannot be made absolute, and that case
            // is skipped. og:image has no type attribute here, so only the path is checked for
            // SVG.
            if (og != null && og.absUrl("content").length() > 0 && !isSvg(og.absUrl("content"), null)) {
                best = og.absUrl("content");
            }
        }
        if (best == null) {
            try {
                // A leading slash replaces the whole path, so a page at /a/b.html on a host gives
                // that host's /favicon.ico.
                best = new URL(new URL(document.location()), "/favicon.ico").toString();
            } catch (Exception e) {
                // When the location cannot be parsed as a URL, the page's own location is returned
                // instead.
                best = document.location();
            }
        }
        return best;
    }

    private String findLargest(Document document, String query) {
        String bestUrl = null;
        // Starts at -1 so that a first link with no sizes (size 0) is still taken. Because only a
        // strictly larger size replaces the current best, ties keep the earlier link.
        int bestSize = -1;
        for (Element link : document.select(query)) {
            String href = link.absUrl("href");
            if (href.length() == 0 || isSvg(href, link.attr("type"))) {
                continue;
            }
            int size = parseSize(link.attr("sizes"));
            if (size > bestSize) {
                bestSize = size;
                bestUrl = href;
            }
        }
        return bestUrl;
    }

    private boolean isSvg(String href, String type) {
        String path = href.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // The query string is cut off first, so icon.svg?v=2 still counts as SVG. The type
        // attribute (empty when absent in jsoup) is checked too.
        return path.endsWith(".svg") || (type != null && type.toLowerCase(Locale.US).contains("svg"));
    }

    /**
     * Largest width in a "sizes" value such as "16x16 32x32"; "any" or a missing value gives 0.
     */
    private int parseSize(String sizes) {
        int max = 0;
        // For "16x16 48x48" the result is 48. "any" has no x, "x16" has it at index 0, and
        // non-numeric widths fail to parse, so all of these are skipped.
        for (String size : sizes.toLowerCase(Locale.US).trim().split("\\s+")) {
            int x = size.indexOf('x');
            if (x > 0) {
                try {
                    max = Math.max(max, Integer.parseInt(size.substring(0, x)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return max;
    }
}
