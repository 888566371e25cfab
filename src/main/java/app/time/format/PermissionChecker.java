/*
 * Builds locale-aware time formatters from a skeleton, switching to 24-hour fields when the
 * context's system setting asks for it.
 */
package app.time.format;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class PermissionChecker {
    public final Context context;
    public PermissionChecker(Context context) {
        this.context = context;
    }

    public final SimpleDateFormat getFormatter(String timeFormat) {
        String formatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), timeFormat);
        if (DateFormat.is24HourFormat(this.context)) {
            // switch to 24-hour fields and drop the AM/PM marker
            formatString = formatString.replace("h", "HH").replace("K", "HH");
            // If the best pattern is h:mm a, the replace above gives HH:mm a, and this step leaves
            // HH:mm.
            formatString = formatString.replaceAll(" a", "");
        }
        return new SimpleDateFormat(formatString, Locale.getDefault());
    }

    public final String formatTimestamp(long timeInMillis) {
        // A new formatter is built on every call, so a change to the 24-hour setting applies to
        // the next timestamp.
        return getFormatter("h:mm a").format(timeInMillis);
    }
}
