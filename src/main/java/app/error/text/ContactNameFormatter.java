/*
 * Builds display strings for contacts, groups, group members, message senders and participants.
 * Every person name goes through formatName, which uses the shared static displayMode to choose a
 * first/last layout. It falls back to the username, then to an empty string. Contact and group
 * names also get aliasPrefix plus the external alias appended when that alias is non-empty.
 */
package app.error.text;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.Participant;

public final class ContactNameFormatter {
    /**
     * Placed between the name and a non-empty external alias; with the default empty value the
     * alias follows the name directly.
     */
    public static String aliasPrefix = "";
    /**
     * Selects the layout in formatName; -1, like any value outside 1 to 4, makes every person name
     * fall back to the username.
     */
    public static int displayMode = -1;

    /**
     * Gives the name, then the alias, then the customer in parentheses. For example, mode 1 with
     * Jane/Doe, aliasPrefix " / ", alias "JD" and customer "X" gives "Jane Doe / JD (X)". A null
     * entry gives "".
     */
    public static final String getContactDisplayName(ContactList.Entry entry, boolean includeCustomer) {
        CharSequence charSequence = entry != null ? entry.externalAlias : null;
        String str = "";
        if (charSequence != null && charSequence.length() != 0) {
            str += aliasPrefix + (entry != null ? entry.externalAlias : null);
        }

        if (includeCustomer && entry != null && entry.customer != null) {
            String str2 = " (";
            str = str + str2 + entry.customer + ")";
        }

        if (entry != null) {
            str = "" + formatName(entry.username, entry.firstName, entry.lastName) + str;
        } else {
            str = "";
        }
        return str;
    }

    public static final String getGroupDisplayName(GroupList.Entry entry) {
        CharSequence charSequence = entry != null ? entry.externalAlias : null;
        String str = "";
        if (charSequence != null && charSequence.length() != 0) {
            str += aliasPrefix + (entry != null ? entry.externalAlias : null);
        }

        if (entry != null) {
            str = new StringBuilder().append(entry.name).append(str).toString();
        } else {
            str = "";
        }
        return str;
    }

    /**
     * The entry must not be null; unlike the contact and participant methods, there is no null
     * check here.
     */
    public static final String getGroupMemberName(GroupMemberList.Entry entry) {

        return formatName(entry.username, entry.firstName, entry.lastName);
    }

    public static final String getMessageSenderName(MessageParticipant mp) {
        return formatName(mp.username, mp.first, mp.last);
    }

    public static final String getParticipantName(Participant participant) {
        if (participant != null)
            return formatName(participant.name, participant.firstName, participant.lastName);
        return "";
    }

    public static final String formatName(String username, String first, String last) {
        String strRet;

        switch (displayMode) {
            case 1:  // first last
                // A missing part is left out, e.g. first "Ann" with null last gives "Ann".
                strRet = (first != null && first.length() > 0 || last != null && last.length() > 0) ? ((first != null ? first : "") + " " + (last != null ? last : "")).trim() : null;
                break;
            case 2:  // last, first
                // With both parts set the result is "last, first"; with only one part set, that
                // part is used, so last "Lee" with an empty first gives "Lee".
                if ((first != null && first.length() > 0) && (last != null && last.length() > 0))
                    strRet = last + ", " + first;
                else if ((first != null && first.length() > 0) || (last != null && last.length() > 0))
                    strRet = (last != null && last.length() > 0) ? last : first;
                else
                    strRet = null;
                break;
            case 3:  // last only
                strRet = (last != null && last.length() > 0) ? last : null;
                break;
            case 4:  // first only
                strRet = (first != null && first.length() > 0) ? first : null;
                break;
            default:
                strRet = null;
        }
        // An empty or missing part makes strRet null above, so the username is shown; a null
        // username gives "".
        return (strRet != null) ? strRet : (username != null) ? username : "";
    }
}
