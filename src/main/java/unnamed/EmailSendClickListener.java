/*
 * Click handler for an email support form, where owner is the EmailSupportFragment. Kind 1 only
 * shows a toast asking for a valid address. Kind 0 shows a sending toast and builds a text from
 * the message, phone number and email fields, plus any other addresses the bound core service
 * reports. It then starts emailSupport in the view model's coroutine scope and pops the fragment.
 * Any other kind throws NullPointerException.
 */
package unnamed;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelKt;

import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.ui.binding.FormBaseBinding;
import app.viewmodel.UseCaseViewModel;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.EmailSupportFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.android.viewmodel.EmailSupportFragmentViewModelEmailSupportKt;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.util.Iterator;
import java.util.Objects;

public final class EmailSendClickListener implements View.OnClickListener {

    /**
     * 0 sends the support message and 1 shows the invalid-address toast.
     */
    public final int kind;
    public final Object owner;

    public EmailSendClickListener(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onClick(final View view) {
        final int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            EmailSupportFragment emailSupportFragment = (EmailSupportFragment)this.owner;
            final String invalidEmailText = emailSupportFragment.getString(R.string.please_enter_a_valid_email_address);
            Intrinsics.checkNotNullExpressionValue((Object)invalidEmailText, "getString(R.string.pleas\u2026er_a_valid_email_address)");
            emailSupportFragment.showToast(invalidEmailText, 0);
        }
        else {
            final EmailSupportFragment emailSupportFragment2 = (EmailSupportFragment)this.owner;
            Debugger.w("ESF", "sendSupportMessage");
            final String sendingText = emailSupportFragment2.getString(R.string.sending_message_to_support);
            Intrinsics.checkNotNullExpressionValue((Object)sendingText, "getString(R.string.sending_message_to_support)");
            emailSupportFragment2.showToast(sendingText, 0);
            // The view model is captured before the fragment is popped below, and its scope
            // carries on with the send after that.
            final UseCaseViewModel useCaseViewModel = (UseCaseViewModel)emailSupportFragment2.viewModel.getValue();
            final StringBuilder sb = new StringBuilder();
            final FormBaseBinding binding = emailSupportFragment2.binding;
            // binding is late-initialized, so a click before it is set throws
            // UninitializedPropertyAccessException. The same check repeats before each field read.
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            final EditText msg = binding.inputTwo;
            Intrinsics.checkNotNullExpressionValue((Object)msg, "binding.msg");
            // The trimmed message body comes first, so for example a body of "  hi " becomes hi,
            // followed by the phone label.
            final StringBuilder append = sb.append(StringsKt.trim(String.valueOf(msg.getText())).toString())
                    .append("\nPhoneNumber: ");
            final FormBaseBinding binding2 = emailSupportFragment2.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            final EditText phoneNum = binding2.inputThree;
            Intrinsics.checkNotNullExpressionValue((Object)phoneNum, "binding.phoneNum");
            final String string = StringsKt.trim(String.valueOf(phoneNum.getText())).toString();
            String str;
            // A phone field that is blank after trimming is replaced by the na string resource.
            if (string.length() == 0) {
                str = emailSupportFragment2.getString(R.string.na);
                Intrinsics.checkNotNullExpressionValue((Object)str, "getString(R.string.na)");
            }
            else {
                str = string;
            }
            final StringBuilder append3 = append.append(str).append("\nEmail: ");
            final FormBaseBinding binding3 = emailSupportFragment2.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            final EditText emailAdr = binding3.inputOne;
            Intrinsics.checkNotNullExpressionValue((Object)emailAdr, "binding.emailAdr");
            final Editable text = emailAdr.getText();
            // primaryEmailAddr stays null only when the field's Editable is null. Otherwise it
            // holds the trimmed text, which may be empty.
            String primaryEmailAddr = null;
            Label_0346: {
                if (text != null) {
                    final String t = text.toString();
                    if (t != null) {
                        primaryEmailAddr = StringsKt.trim(t).toString();
                        break Label_0346;
                    }
                }
                primaryEmailAddr = null;
            }
            // Comma-separated addresses of the account other than the primary one.
            String string3 = null;
            if (primaryEmailAddr != null) {
                // This only requires useCase to be non-null; the addresses themselves are read
                // from the static service connection.
                Objects.requireNonNull(((UseCaseViewModel)emailSupportFragment2.viewModel.getValue()).useCase);
                final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
                Iterable<String> iterable = null;
                Label_0385: {
                    // Each step may be missing: an unbound connection, a null service or a null
                    // core all leave iterable null, so no secondary addresses are added.
                    if (ESChatServiceConnection.bound) {
                        final ServiceBinder service = ESChatServiceConnection.service;
                        if (service != null) {
                            final CoreServiceManager playbackSource = service.service.core;
                            if (playbackSource != null) {
                                iterable = playbackSource.getEmailAddresses();
                                break Label_0385;
                            }
                        }
                    }
                    iterable = null;
                }
                if (iterable != null) {
                    final Iterator<String> iterator = iterable.iterator();
                    while (iterator.hasNext()) {
                        final String s2 = iterator.next();
                        // Skips null entries and the entry equal to the primary address, and joins
                        // the rest with commas. For example, primary a@x with list [a@x, b@x, c@x]
                        // gives b@x,c@x.
                        if (s2 != null && !Intrinsics.areEqual(primaryEmailAddr, s2)) {
                            string3 = Intrinsics.stringPlus(string3 == null ? "" : Intrinsics.stringPlus(string3, ","), s2);
                        }
                    }
                }
            }
            // With secondary addresses, the email line becomes the primary address followed by a
            // SecondaryEmail line. For example, hi, 555, a@x and b@x give hi, then PhoneNumber:
            // 555, then Email: a@x, then SecondaryEmail: b@x, each ending in a line break. When
            // the primary is null, StringBuilder appends the text null.
            final String message = append3.append(string3 != null
                    ? Intrinsics.stringPlus(primaryEmailAddr, "\nSecondaryEmail: " + string3)
                    : primaryEmailAddr).append('\n').toString();
            // Sending runs asynchronously with an empty string as the third argument, so the
            // fragment is popped without waiting for any result.
            BuildersKt.launch(ViewModelKt.getViewModelScope(useCaseViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> EmailSupportFragmentViewModelEmailSupportKt.emailSupport(useCaseViewModel, message, "", continuation));
            final FragmentActivity activity = emailSupportFragment2.requireActivity();
            Intrinsics.checkNotNullExpressionValue((Object)activity, "requireActivity()");
            FragmentActivityExtKt.popFragmentAndNavBack(activity, false);
        }
    }
}
