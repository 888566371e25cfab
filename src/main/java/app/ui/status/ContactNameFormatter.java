/*
 * Turns contact entries into display strings and holds lookup tables from integer state codes to
 * drawable, string and color resource IDs. The name layout depends on the shared static
 * nameFormat, which starts at -1 and so selects the username until some caller sets it.
 * getExternalUsername builds on getContactDisplayName and adds an external alias through a string
 * resource. formatTimestamp renders a timestamp given in seconds with a pattern adapted to the
 * default locale.
 */
package app.ui.status;

import android.content.Context;
import android.text.format.DateFormat;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.core.common.ContactList;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;

public final class ContactNameFormatter {
    public static final ContactNameFormatter INSTANCE = new ContactNameFormatter();
    /**
     * Each table maps a state code to a resource ID, and a code without an entry gets null from a
     * lookup; userIconsByState covers codes 0 to 8, with 1 and 6 sharing the green icon and 2 and
     * 7 the red one.
     */
    public static final Map<Integer, Integer> userIconsByState;
    public static final Map<Integer, Integer> smallUserIconsByState;
    public static final Map<Integer, Integer> channelStateLabels;
    public static final Map<Integer, Integer> channelStateColors;
    // 1: "first last", 2: "last, first", 3: last name, 4: first name, anything else: username
    public static int nameFormat;

    static {
        userIconsByState = kotlin.collections.MapsKt.mapOf(
        new Pair(0, Integer.valueOf(R.drawable.user_grey)),
        new Pair(1, Integer.valueOf(R.drawable.user_green)),
        new Pair(2, Integer.valueOf(R.drawable.user_red)),
        new Pair(3, Integer.valueOf(R.drawable.user_dnd)),
        new Pair(4, Integer.valueOf(R.drawable.user_green_qm)),
        new Pair(5, Integer.valueOf(R.drawable.user_silent)),
        new Pair(6, Integer.valueOf(R.drawable.user_green)),
        new Pair(7, Integer.valueOf(R.drawable.user_red)),
        new Pair(8, Integer.valueOf(R.drawable.user_grey_signed_out)));
        // The codes here do not line up with the large table: 1 maps to the grey icon and 2 to the
        // green one.
        smallUserIconsByState = kotlin.collections.MapsKt.mapOf(
            new Pair(1, Integer.valueOf(R.drawable.user_grey)),
            new Pair(2, Integer.valueOf(R.drawable.user_green)));
        Integer valueOf = Integer.valueOf(R.string.channel_tx);
        // Only codes 0 and 2 get a label, while channelStateColors also has an entry for 3.
        channelStateLabels = kotlin.collections.MapsKt.mapOf(
            new Pair(0, Integer.valueOf(R.string.channel_idle)),
            new Pair(2, valueOf));
        channelStateColors = kotlin.collections.MapsKt.mapOf(
            new Pair(0, Integer.valueOf(R.color.channel_idle)),
            new Pair(2, Integer.valueOf(R.color.channel_tx)),
            new Pair(3, Integer.valueOf(R.color.channel_rx)));
        // -1 matches no case in getContactDisplayName, so until it is set every name falls back to
        // the username.
        nameFormat = -1;
    }

    /**
     * The result depends only on j and context. j is in seconds and is multiplied by 1000 for
     * Date, so j = 60 gives 60000 ms, one minute after the epoch; the skeleton is picked by the
     * device's 24-hour setting and getBestDateTimePattern rearranges it for the default locale.
     */
    public static CharSequence formatTimestamp$default(ContactNameFormatter contactNameFormatter, long j, Context context, String str, int i2) {
        int i3 = i2 & 2;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        return DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), DateFormat.is24HourFormat(context) ? "dd MMM yyyy hh:mm:ss" : "dd MM yyyy h:mm:ss"), new Date(j * 1000));
    }

    /**
     * Joins names according to nameFormat. For example, first "Ann" and last "Lee" give "Ann Lee"
     * (1) or "Lee, Ann" (2); a null part is left out of both. Formats 3 and 4 return the field as
     * is, so a null field gives null.
     */
    public final String getContactDisplayName(ContactList.Entry entry) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "$this$getContactDisplayName");
        int i2 = nameFormat;
        // Format 1 trims the joined text, so a missing first name gives "Lee" rather than " Lee"
        // and both missing give ""; format 2 with both parts missing returns null from the
        // firstName branch.
        String displayName = i2 != 1 ? i2 != 2 ? i2 != 3 ? i2 != 4 ? entry.username : entry.firstName : entry.lastName : (entry.lastName == null ? entry.firstName : entry.firstName == null ? entry.lastName : entry.lastName + ", " + entry.firstName) : ((entry.firstName != null ? entry.firstName : "") + ' ' + (entry.lastName != null ? entry.lastName : "")).trim();
        return displayName;
    }

    /**
     * Returns null only for a null contact; a contact without an alias gets "", which
     * getExternalUsername treats the same as null.
     */
    private final String getContactExternalAlias(ContactList.Entry contact) {
        if (contact != null) {
            String str = contact.externalAlias;
            return str != null ? str : "";
        }
        return null;
    }

    public final String getExternalUsername(ContactList.Entry contact, Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contact, "contact");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        String contactExternalAlias = getContactExternalAlias(contact);
        if (contactExternalAlias == null) {
            contactExternalAlias = "";
        }
        // The separator resource is passed only when the alias is non-empty, so a contact without
        // an alias gets an empty separator and an empty alias; the trim then drops whitespace that
        // those empty parts leave at either end.
        String string = context.getString(R.string.externalUsername, getContactDisplayName(contact), (contactExternalAlias.length() == 0 ? 1 : 0) != 0 ? "" : context.getString(R.string.externalIdSeparator), contactExternalAlias);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "context.getString(\n     …      alias\n            )");
        return kotlin.text.StringsKt.trim(string).toString();
    }
}
