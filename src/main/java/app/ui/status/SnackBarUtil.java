/*
 * Manages one current Snackbar for a view and shows one of three kinds: an emergency notice, a
 * call error with an optional send-message action, and a network-offline message with a try-again
 * action. The existing bar is dismissed before each new one is built. isSnackBarActive and
 * isEmergencyMode are changed by the callbacks that the emergency and offline methods register, so
 * they follow actual showing and dismissal. showNetworkOffline records its inputs in lastData so
 * that showCurrent can rebuild the same bar on another view. Action clicks reach the outside
 * through listener, which may be null.
 */
package app.ui.status;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.call.events.CallEndedEvent;
import app.error.text.ErrorTextKt;
import app.ptt.util.LogUtil;
import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.milalia.eptt.jcommon.Debugger;

public final class SnackBarUtil {
    /**
     * Receives action-button clicks; while it is null, clicks do nothing.
     */
    public CallController listener;
    /**
     * Holds the last inputs to showNetworkOffline, which showCurrent replays; it is set even when
     * that call's view was null.
     */
    public SnackBarData lastData;
    /**
     * Holds the last message given to showEmergency, which showCurrent replays.
     */
    public String emergencyMessage;
    /**
     * Set by the shown and dismissed callbacks of emergency and offline bars; showError registers
     * no such callback, so an error bar never sets it, and showError returns early while it is
     * true.
     */
    public boolean isSnackBarActive = false;
    public boolean isEmergencyMode = false;
    /**
     * Written only by SnackbarCallback, which tracks whether the bar it is attached to is on
     * screen.
     */
    public boolean isSnackBarShown = false;
    public Snackbar snackBar = null;

    public interface CallController {
        void onCallEnded();

        void onSendMessage(CallEndedEvent dialogInfo);

        void onAlertDismissed();

        void onTryAgain();

        void onEmergencyClosed();

        void onEmailSupport();
    }

    public final void dismiss() {
        // This acts only while a bar is marked active, so an error bar, which never sets the flag,
        // is left to its own timeout. The flags are cleared afterwards by the dismissed callback,
        // not here.
        if (this.isSnackBarActive) {
            Snackbar snackbar = this.snackBar;
            if (snackbar != null) {
                snackbar.dismiss();
            }
            this.snackBar = null;
        }
    }

    public final boolean isDismissable() {
        // True only for an active bar that is not an emergency bar and that SnackbarCallback does
        // not report as on screen.
        return this.isSnackBarActive && !this.isEmergencyMode && !this.isSnackBarShown;
    }

    public final void showCurrent(View view) {
        String str;
        // Offline bars are rebuilt from lastData. If lastData is null, the call gets a null error,
        // state -1 and an empty extra; emergency bars are rebuilt from emergencyMessage.
        if (this.isSnackBarActive && !this.isEmergencyMode) {
            SnackBarData snackBarData2 = this.lastData;
            Integer valueOf = snackBarData2 != null ? snackBarData2.error : null;
            SnackBarData snackBarData3 = this.lastData;
            int sessionState = snackBarData3 != null ? snackBarData3.sessionState : -1;
            SnackBarData snackBarData4 = this.lastData;
            if (snackBarData4 == null || (str = snackBarData4.extra) == null) {
                str = "";
            }
            showNetworkOffline(valueOf, view, sessionState, str);
        } else if (this.isSnackBarActive && this.isEmergencyMode) {
            showEmergency(view, this.emergencyMessage);
        }
    }

    public final void showEmergency(View view, String message) {
        // Ignored when either argument is null; otherwise the message is stored first so that
        // showCurrent can repeat it.
        if (view == null || message == null) {
            return;
        }
        this.emergencyMessage = message;
        Snackbar snackbar = this.snackBar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        String string = view.getContext().getString(R.string.emergency_call);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append((CharSequence) (string + "\n"));
        // StyleSpan(1) is Typeface.BOLD and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so only the title
        // line is bold and the message appended after it is not.
        spannableStringBuilder.setSpan(new StyleSpan(1), 0, spannableStringBuilder.length(), 33);
        spannableStringBuilder.append((CharSequence) message);
        // -2 is LENGTH_INDEFINITE, so the bar stays until it is dismissed; anchoring it to the
        // view places the bar above that view.
        Snackbar m2 = Snackbar.make(view, spannableStringBuilder, -2);
        m2.setAnchorView(view);
        this.snackBar = m2;
        View l2 = m2 != null ? m2.getView() : null;
        TextView textView2 = (TextView) (l2 != null ? l2.findViewById(R.id.snackbar_text) : null);
        // If the bar's layout has no view with that id, the reference stays null and the styling
        // steps below are skipped.
        if (!(textView2 instanceof TextView)) {
            textView2 = null;
        }
        TextView textView3 = textView2;
        if (textView3 != null) {
            textView3.setMaxLines(5);
        }
        if (textView3 != null) {
            // Gravity 3 is Gravity.LEFT and text alignment 2 is TEXT_ALIGNMENT_TEXT_START, so
            // lines line up at the start rather than centred.
            textView3.setGravity(3);
        }
        if (textView3 != null) {
            textView3.setTextAlignment(2);
        }
        Snackbar snackbar2 = this.snackBar;
        if (snackbar2 != null) {
            snackbar2.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar obj, int i) {
                    // The flags are set in onShown rather than before show(), so they describe
                    // what is on screen; dismissal clears both, which lets showError run again.
                    SnackBarUtil.this.isSnackBarActive = false;
                    SnackBarUtil.this.isEmergencyMode = false;
                }

                @Override
                public void onShown(Snackbar obj) {
                    SnackBarUtil.this.isSnackBarActive = true;
                    SnackBarUtil.this.isEmergencyMode = true;
                }
            });
        }
        Snackbar snackbar3 = this.snackBar;
        if (snackbar3 != null) {
            snackbar3.show();
        }
    }

    @SuppressLint({"WrongConstant"})
    public final void showError(View view, String str, String str2, boolean z, final CallEndedEvent event) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
        // Does nothing while an emergency or offline bar is active, or when view or str is null.
        // str2 is an optional bold title, and a null or empty title gives a message-only bar; z
        // adds a send-message action that passes event to the listener.
        if (this.isSnackBarActive) {
            return;
        }
        if (view == null || str == null) {
            return;
        }
        Snackbar snackbar = this.snackBar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (str2 == null || str2.length() == 0) {
            spannableStringBuilder.append((CharSequence) str);
        } else {
            spannableStringBuilder.append((CharSequence) (str2 + "\n"));
            spannableStringBuilder.setSpan(new StyleSpan(1), 0, spannableStringBuilder.length(), 33);
            spannableStringBuilder.append((CharSequence) str);
        }
        // 3000 is a custom duration in milliseconds, about three seconds, rather than one of the
        // LENGTH constants.
        Snackbar snackbar2 = Snackbar.make(view, spannableStringBuilder, 3000);
        snackbar2.setAnchorView(view);
        this.snackBar = snackbar2;
        View view2 = snackbar2.getView();
        TextView textView2 = (TextView) (view2 != null ? view2.findViewById(R.id.snackbar_text) : null);
        if (!(textView2 instanceof TextView)) {
            textView2 = null;
        }
        TextView textView3 = textView2;
        if (textView3 != null) {
            textView3.setMaxLines(5);
        }
        if (textView3 != null) {
            textView3.setGravity(3);
        }
        if (textView3 != null) {
            textView3.setTextAlignment(2);
        }
        if (z) {
            Snackbar snackbar3 = this.snackBar;
            if (snackbar3 != null) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view3) {
                        // The listener is read at click time, so a listener set after the bar
                        // appears still receives the click.
                        SnackBarUtil.CallController callController = SnackBarUtil.this.listener;
                        if (callController != null) {
                            callController.onSendMessage(event);
                        }
                    }
                };
                snackbar3.setAction(snackbar3.getContext().getText(R.string.send_message), onClickListener);
            }
        }
        Snackbar snackbar4 = this.snackBar;
        if (snackbar4 != null) {
            snackbar4.show();
        }
    }

    @SuppressLint({"WrongConstant"})
    public final void showNetworkOffline(Integer num, View view, int i, String extra) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(extra, "extra");
        // Inputs are recorded before the view check, so showCurrent can redraw the bar later even
        // if this call had no view.
        this.lastData = new SnackBarData(num, i, extra);
        if (view != null) {
            String string = "";
            // Session state 11 or 12, or error 19, shows the text for error 19; state 13 shows the
            // airplane-mode prompt; anything else leaves the text empty. For example, i = 13 with
            // num = 19 shows the error-19 text, because that test comes first.
            if ((i == 11 || i == 12) || (num != null && num.intValue() == 19)) {
                Debugger.i("SNBU", "showNetworkOffLineSnackBar NETWORK_OFFLINE");
                string = ErrorTextKt.getErrorDescription(view.getContext(), 19);
            } else if (13 == i) {
                Debugger.i("SNBU", "showNetworkOffLineSnackBar AIRPLANE_MODE");
                string = view.getContext().getString(R.string.disable_airplane_mode);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "view.context.getString(R\u2026ng.disable_airplane_mode)");
            }
            Snackbar snackbar = this.snackBar;
            if (snackbar != null) {
                snackbar.dismiss();
            }
            // The bar stays until dismissed and replaces any previous bar, including an emergency
            // one.
            Snackbar snackbar2 = Snackbar.make(view, string, -2);
            snackbar2.setAnchorView(view);
            this.snackBar = snackbar2;
            View view2 = snackbar2.getView();
            TextView textView2 = (TextView) (view2 != null ? view2.findViewById(R.id.snackbar_text) : null);
            if (!(textView2 instanceof TextView)) {
                textView2 = null;
            }
            TextView textView3 = textView2;
            if (textView3 != null) {
                // Up to 10 lines are allowed here, against 5 for emergency and error bars.
                textView3.setMaxLines(10);
            }
            if (textView3 != null) {
                textView3.setGravity(3);
            }
            if (textView3 != null) {
                textView3.setTextAlignment(2);
            }
            Snackbar snackbar3 = this.snackBar;
            if (snackbar3 != null) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view3) {
                        SnackBarUtil.CallController callController = SnackBarUtil.this.listener;
                        if (callController != null) {
                            callController.onTryAgain();
                        }
                    }
                };
                snackbar3.setAction(snackbar3.getContext().getText(R.string.tryAgain), onClickListener);
            }
            Snackbar snackbar4 = this.snackBar;
            if (snackbar4 != null) {
                snackbar4.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar obj, int i2) {
                        SnackBarUtil.this.isSnackBarActive = false;
                    }

                    @Override
                    public void onShown(Snackbar obj) {
                        SnackBarUtil.this.isSnackBarActive = true;
                    }
                });
            }
            // Cleared here rather than in a callback, because these callbacks touch only
            // isSnackBarActive.
            this.isEmergencyMode = false;
            Snackbar snackbar5 = this.snackBar;
            if (snackbar5 != null) {
                snackbar5.show();
            }
        }
    }

    /**
     * Holds the arguments of the last showNetworkOffline call; equality and hash code cover all
     * three fields.
     */
    public static final class SnackBarData {
        public String extra;
        public Integer error;
        public int sessionState;

        public SnackBarData(Integer num, int i, String extra) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(extra, "extra");
            this.error = num;
            this.sessionState = i;
            this.extra = extra;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof SnackBarData) {
                    SnackBarData snackBarData = (SnackBarData) obj;
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.error, snackBarData.error) || this.sessionState != snackBarData.sessionState || !kotlin.jvm.internal.Intrinsics.areEqual(this.extra, snackBarData.extra)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        public int hashCode() {
            Integer num = this.error;
            // The fields combine as (h(error) * 31 + sessionState) * 31 + h(extra), with null
            // counting as 0. For example, error null, state 2 and extra "" give (0 * 31 + 2) * 31
            // + 0 = 62.
            int hashCode = (((num != null ? num.hashCode() : 0) * 31) + this.sessionState) * 31;
            String str = this.extra;
            return hashCode + (str != null ? str.hashCode() : 0);
        }

        public String toString() {
            StringBuilder newBuilderString = LogUtil.newBuilderString("SnackBarData(error=");
            newBuilderString.append(this.error);
            newBuilderString.append(", sessionState=");
            newBuilderString.append(this.sessionState);
            newBuilderString.append(", extra=");
            return LogUtil.appendTwoStrings(newBuilderString, this.extra, ")");
        }
    }
}
