/*
 * Turns HTML into trimmed plain text. It renders the markup, removes any remaining < characters,
 * then drops trailing whitespace.
 */
package app.messaging.model;

import android.text.Spanned;

import app.drawer.dsl.ViewUtils;

import kotlin.text.Regex;

/**
 * Utility helper object for html text
 */
public final class HtmlText extends Object {
    public static final HtmlText INSTANCE = null;
    public static final Regex angleBracket = new Regex("<");

    public static final String stripHtmlTrimmed(String htmlText) {
        // Null or empty input returns an empty string without any HTML parsing.
        if (htmlText == null || htmlText.length() == 0) {
            return "";
        }

        Spanned spanned = ViewUtils.INSTANCE.fromHtmlCompat(htmlText, 1);
        CharSequence stripped = angleBracket.replace(spanned, "");
        // drop trailing whitespace
        CharSequence trimmed = "";
        int length = stripped.length();
        // Scans back from the last character. If every character is whitespace, trimmed stays
        // empty, so an input rendering to only spaces yields an empty string.
        while (--length >= 0) {
            if (!kotlin.text.CharsKt.isWhitespace(stripped.charAt(length))) {
                trimmed = stripped.subSequence(0, length + 1);
                break;
            }
        }
        return trimmed.toString();
    }
}
