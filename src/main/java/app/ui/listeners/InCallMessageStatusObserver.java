/*
 * Switches the in-call screen's mail icon between its enabled and disabled drawables for each
 * InCallMessageStatus the fragment observes.
 */
package app.ui.listeners;

import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.jcommon.Debugger;
import app.messaging.model.InCallMessageStatus;
import kotlin.jvm.internal.Intrinsics;

public final class InCallMessageStatusObserver<T> implements Observer<InCallMessageStatus> {

    public final InCallScreenFragment fragment;

    @Override
    public final void onChanged(InCallMessageStatus inCallMessageStatus) {
        Debugger.i("ICSF", "observeInCallMessageStatus  newMess = " + inCallMessageStatus.newMessage + " messageRead = " + inCallMessageStatus.messageRead);
        InCallScreenFragment inCallScreenFragment = fragment;
        Intrinsics.checkNotNullExpressionValue(inCallMessageStatus, "messInCallStatus");
        // When the icon view has not been set, this throws UninitializedPropertyAccessException
        // naming inCallMess, and no icon is updated.
        ImageView imageView = inCallScreenFragment.inCallMessageView;
        if (imageView != null) {
            // Enabled when a new message is still unread or an earlier unread message is pending.
            // For example, newMessage true, messageRead true and prevUnreadMess false give the
            // disabled icon.
            imageView.setImageResource((inCallMessageStatus.newMessage && !inCallMessageStatus.messageRead) || inCallMessageStatus.prevUnreadMess ? R.drawable.ic_groupitem_mailenabled_ics : R.drawable.ic_groupitem_maildisabled_ics);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("inCallMess");
            throw null;
        }
    }

    public InCallMessageStatusObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }
}
