/*
 * Static helpers for text fields. A key listener and two input filters restrict which characters
 * can be entered, and the filters check each character against Helpers' user-or-group-name rules.
 * linkifyAll adds links to a TextView, and isGroupInitiatedCall tests a GroupList.Entry.
 */
package app.error.text;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.text.util.Linkify;
import android.widget.TextView;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Internationalization;

public class UserInputFilters {
    /**
     * Accepted characters are fetched from Internationalization on each call rather than stored.
     */
    public static final KeyListener validCharsKeyListener = new NumberKeyListener() {
        @Override
        public char[] getAcceptedChars() { return Internationalization.getValidUserInputCharacters(); }
        @Override
        public int getInputType() {
            // same value as InputType.TYPE_MASK_VARIATION
            return 4080;
        }
    };

    public static final InputFilter isoLatin1NameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence sequence, final int start, final int end, final Spanned spanned, final int dstart, final int dend) {
            CharSequence ret = null;
            // Any single failing character rejects the whole insertion: returning an empty string
            // drops all the new text, while null keeps it as typed. A deletion has start equal to
            // end, so the loop never runs and the deletion is allowed.
            for (int sIdx = start; sIdx < end; ++sIdx) {
                if (!Helpers.isIsoLatin1CharacterValidUserOrGroupName(sequence.charAt(sIdx))) {
                    ret = "";
                    break;
                }
            }
            return ret;
        }
    };

    public static final InputFilter utf8NameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence sequence, final int start, final int end, final Spanned spanned, final int dstart, final int dend) {
            CharSequence ret = null;
            // Same all-or-nothing rule as isoLatin1NameFilter, using the UTF-8 name check.
            for (int sIdx = start; sIdx < end; ++sIdx) {
                if (!Helpers.isUtf8CharacterValidUserOrGroupName(sequence.charAt(sIdx))) {
                    ret = "";
                    break;
                }
            }
            return ret;
        }
    };

    public static void linkifyAll(final TextView textView) {
        try {
            // A null view is a no-op, and any exception from Linkify is swallowed, leaving the
            // text unlinked.
            if (textView != null) {
                Linkify.addLinks(textView, 15);
            }
        } catch (Exception ignore) {
        }
    }

    // GroupList.Entry helpers

    public static final boolean isGroupInitiatedCall(final GroupList.Entry entry) {
        boolean ret;

        if (entry != null) {
            int ginitType = entry.groupType;
            int ginit = entry.initiateType;
            // Both tests must hold, so groupType 2 with initiateType 1 gives false; a null entry
            // also gives false.
            ret = ((ginitType == 2 || ginitType == 3) && ginit == 3);
        } else {
            ret = false;
        }

        return ret;
    }
}
