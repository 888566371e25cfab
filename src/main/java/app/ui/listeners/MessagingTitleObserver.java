/*
 * Sets the compose screen's toolbar title from each emitted MessToolBarTitle, preferring a string
 * resource and otherwise using a plain string.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.ui.binding.MessageComposeBindingBase;
import app.viewmodel.MessToolBarTitle;

public final class MessagingTitleObserver implements Observer {
        public final MessageComposeFragment fragment;

        public MessagingTitleObserver(MessageComposeFragment messageComposeFragment) {
            this.fragment = messageComposeFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            MessToolBarTitle messToolBarTitle = (MessToolBarTitle) obj;
            Debugger.i("MCF", "observeMessagingTitle : setting up the title");
            MessageComposeBindingBase messageComposeBindingBase = this.fragment.composeBinding;
            if (messageComposeBindingBase != null) {
                TextView textView = messageComposeBindingBase.txtToolBarTitle;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(textView, "composeBinding.txtToolBarTitle");
                // A resId of -1 means there is no resource, so the title's string is shown as it
                // is. A title with resId -1 and string "Team" displays "Team"; any other id is
                // resolved through getString.
                int i = messToolBarTitle.resId;
                textView.setText(i != -1 ? this.fragment.getString(i) : messToolBarTitle.string);
                return;
            }
            // Reached only when composeBinding was never set, so titles must not arrive before the
            // binding exists.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("composeBinding");
            throw null;
        }
    }
