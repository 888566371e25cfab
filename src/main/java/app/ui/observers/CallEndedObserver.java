/*
 * Reacts to each call-ended event delivered to this LiveData observer and turns it into UI
 * feedback on the activity. Events without emergency auto-retry are split by activeCount. A count
 * of 1 closes an alert dialog and, when the local side placed the alert, may open a follow-up
 * dialog chosen by reason code. Other counts store the canceled flag in the activity view model
 * and show an error snackbar or the call-end dialog, depending on the reason. Both paths then move
 * a Connected call state to Active. Auto-retry events instead force the connected flag to true and
 * show a persistent emergency-canceled snackbar through the activity's SnackBarUtil.
 */
package app.ui.observers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.audio.routing.CallItem;
import app.call.events.CallEndedEvent;
import app.call.state.CallState;
import kotlin.Unit;
import app.drawer.dsl.ViewUtils;
import app.error.text.ErrorTextKt;
import app.ui.status.SnackBarUtil;
import app.ui.status.SnackbarCallback;
import app.call.ConnectionFacade;
import app.ptt.util.LogUtil;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.ContactDidNotAnswerDismissAction;
import com.milalia.eptt.android.ContactRejectedCallDismissAction;
import com.milalia.eptt.android.ContactUnavailableDismissAction;
import com.milalia.eptt.android.ShowContactDidNotAnswerDialogAction;
import com.milalia.eptt.android.ShowContactRejectedCallDialogAction;
import com.milalia.eptt.android.ShowContactUnavailableDialogAction;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.android.viewmodel.CallViewModel;
import com.milalia.eptt.android.viewmodel.PttActivityViewModel;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.jcommon.Debugger;

/**
 * onChanged receives a raw Object and casts it to CallEndedEvent, so the observed source must only
 * emit CallEndedEvent values; anything else fails with ClassCastException.
 */
public final class CallEndedObserver<T> implements Observer {
    /**
     * Supplies the dialogs, strings, view models, snackbar helper and anchor view; every branch
     * reads this state as it is when the event arrives.
     */
    public final PttActivity activity;

    public CallEndedObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        CallEndedEvent callEndedEvent = (CallEndedEvent) o;
        if (!callEndedEvent.emergencyAutoRetry) {
            PttActivity pttActivity = this.activity;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(callEndedEvent, "callEndedEvent");
            Debugger.e("PTT", "processCallEnded reason=" + CallEndReason.getName(callEndedEvent.reason) + ", isGroup=" + callEndedEvent.isGroup);
            // An activeCount of exactly 1 takes the alert path; 0, 2 or more take the barge path
            // in the else branch.
            if (callEndedEvent.activeCount == 1) {
                ViewUtils.INSTANCE.removePendingListener();
                // The answered flag is logged under the label isMobileOriginated, and below it
                // decides which side of the alert the local user was on.
                LogUtil.logWithFlag(new StringBuilder().append("handleAlertCallEndEvent reason=")
                        .append(CallEndReason.getName(callEndedEvent.reason)).append(" isMobileOriginated="),
                        callEndedEvent.answered, "PTT");
                // When answered is false, the local user was the one being alerted, so only the
                // being-alerted dialog is closed and no follow-up is shown.
                if (!callEndedEvent.answered) {
                    Debugger.i("PTT", "self is not originator");
                    DialogFactory dialogFactory = pttActivity.dialogFactory;
                    if (dialogFactory != null) {
                        dialogFactory.dismissDialog("TAG_ALERT_CALL_BEING_ALERTED");
                    } else {
                        // Each missing dialogFactory ends in throw null after the lateinit throw, so a factory
                        // that was never set up fails right away.
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                        throw null;
                    }
                } else {
                    // The local user placed the alert. The alerting dialog is closed first, then
                    // the reason code picks at most one follow-up. Codes other than 3, 15, 16, 5
                    // and 12 show nothing more.
                    Debugger.i("PTT", "self is originator");
                    DialogFactory dialogFactory = pttActivity.dialogFactory;

                    if (dialogFactory != null) {
                        dialogFactory.dismissDialog("TAG_ALERT_CALL_ALERTING");
                        int reason2 = callEndedEvent.reason;

                        String yes_text;
                        String title;
                        String message;
                        // Reason 3 offers an OK button that only dismisses, plus a send-message
                        // button that runs ShowContactUnavailableDialogAction with this event and
                        // activity.
                        if (reason2 == 3) {
                            DialogFactory dialogFactory1 = pttActivity.dialogFactory;

                            if (dialogFactory1 != null) {
                                title = pttActivity.getString(R.string.alert);
                                message = pttActivity.getString(R.string.contacts_unavailable);

                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.contacts_unavailable)");

                                yes_text = pttActivity.getString(R.string.ok);

                                String cancel_text = pttActivity.getString(R.string.send_message);
                                ShowContactUnavailableDialogAction listener = new ShowContactUnavailableDialogAction(callEndedEvent, pttActivity);
                                // Every dialog keeps the defaults: cancelable, with nothing run on cancel.
                                dialogFactory1.showYesNoCancelDialog(title, message, yes_text,
                                        ContactUnavailableDismissAction.INSTANCE, cancel_text, listener,
                                        "CONTACT_UNAVAILABLE", true, () -> Unit.INSTANCE);

                            } else {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                                throw null;
                            }

                        } else if (reason2 == 15) {

                            // Reason 15 follows the same pattern with the user_reject text and the
                            // rejected-call actions, under its own dialog tag.
                            DialogFactory dialogFactory1 = pttActivity.dialogFactory;

                            if (dialogFactory1 != null) {
                                title = pttActivity.getString(R.string.alert);
                                message = pttActivity.getString(R.string.user_reject);

                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.user_reject)");
                                yes_text = pttActivity.getString(R.string.ok);

                                String cancel_text = pttActivity.getString(R.string.send_message);

                                ShowContactRejectedCallDialogAction listener = new ShowContactRejectedCallDialogAction(callEndedEvent, pttActivity);
                                dialogFactory1.showYesNoCancelDialog(title, message, yes_text,
                                        ContactRejectedCallDismissAction.INSTANCE, cancel_text, listener,
                                        "TAG_ALERT_CALL_TERMINATOR_REJECTED_CALL", true, () -> Unit.INSTANCE);

                            } else {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                                throw null;
                            }

                        } else if (reason2 == 16) {

                            // Reason 16 is the did-not-answer variant, again with an OK button and
                            // a send-message button.
                            DialogFactory dialogFactory1 = pttActivity.dialogFactory;

                            if (dialogFactory1 != null) {
                                title = pttActivity.getString(R.string.alert);
                                message = pttActivity.getString(R.string.contact_did_not_answer);

                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.contact_did_not_answer)");

                                yes_text = pttActivity.getString(R.string.ok);

                                String cancel_text = pttActivity.getString(R.string.send_message);
                                ShowContactDidNotAnswerDialogAction listener = new ShowContactDidNotAnswerDialogAction(callEndedEvent, pttActivity);
                                dialogFactory1.showYesNoCancelDialog(title, message, yes_text,
                                        ContactDidNotAnswerDismissAction.INSTANCE, cancel_text, listener,
                                        "TAG_ALERT_CALL_TERMINATOR_DID_NOT_ANSWER_CALL", true, () -> Unit.INSTANCE);

                            } else {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                                throw null;
                            }

                        } else if (reason2 == 5 || reason2 == 12) {
                            // Reasons 5 and 12 skip the yes/no/cancel dialog and hand the whole
                            // event to the activity's own call-end dialog.
                            pttActivity.showCallEndDialog(callEndedEvent);
                        }
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                        throw null;
                    }
                }

            } else {
                // Barge path: isGroup and canceled are logged before any UI is chosen.
                Debugger.e("PTT", LogUtil.newBuilder("handleBargeCall isGroup=").append(callEndedEvent.isGroup)
                        .append(" canceled=").append(callEndedEvent.canceled).toString());

                // The call may be null. The reason text is only logged when a call is present, and
                // it uses the call's own origination and group flags rather than the event's.
                CallItem call = callEndedEvent.call;
                if (call != null) {
                    Debugger.w("PTT", LogUtil.newBuilder("handleBargeCall e=")
                            .append(ErrorTextKt.getCerReasonText(pttActivity, call.isMobileOriginated(), call.isGroupCall(), callEndedEvent.reason))
                            .append(", reason=").append(callEndedEvent.reason)
                            .append(", isGroup=").append(callEndedEvent.isGroup).toString());
                }

                PttActivityViewModel pavm = pttActivity.getPttActivityViewModel();
                boolean canceled = callEndedEvent.canceled;

                Debugger.i("PAVM", "callWasCanceled set " + pavm.getCallWasCanceled() + " -> " + canceled);
                // The canceled flag is stored on every barge event, whatever the reason, so
                // getCallWasCanceled always reflects the latest such event.
                pavm.setCallWasCanceled(canceled);

                int reason2 = callEndedEvent.reason;
                SnackBarUtil snackBarUtil;
                LinearLayout layout;
                String message;
                boolean sendMessage;
                // Reason 23 builds its own message instead of using getCerReasonText: cer_ui_msg
                // is formatted with a channel text chosen by isAlternateFeatureEnabled, plus the
                // numeric reason.
                if (reason2 == 23) {
                    snackBarUtil = pttActivity.getSnackBarUtil();
                    layout = pttActivity.getSnackbarAnchor();

                    ConnectionFacade commonUseCase = pttActivity.commonUseCase;
                    if (commonUseCase == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("commonUseCase");
                        throw null;
                    }
                    // For example, with the alternate feature enabled and reason 23, the first
                    // format argument is the no_active_call_channel string and the second is 23.
                    message = pttActivity.getString(R.string.cer_ui_msg,
                            pttActivity.getString(commonUseCase.isAlternateFeatureEnabled() ? R.string.no_active_call_channel : R.string.cerListenOnly),
                            callEndedEvent.reason);

                    sendMessage = callEndedEvent.sendMessage;

                    // The call title is null when the event carries no call; sendMessage and the
                    // event itself are passed to showError unchanged.
                    snackBarUtil.showError(layout, message,
                            callEndedEvent.call != null ? ViewUtils.INSTANCE.getCallTitle(callEndedEvent.call, pttActivity) : null,
                            sendMessage, callEndedEvent);

                } else if (reason2 == 25) {
                    // No snackbar for this reason

                } else if (reason2 != 2) {
                    // Reason 2, like 25, produces no UI here. Of the remaining codes, 5 and 12
                    // open the call-end dialog, as on the alert path.
                    if (reason2 == 5 || reason2 == 12) {
                        pttActivity.showCallEndDialog(callEndedEvent);
                    } else if (reason2 != 15) {
                        // Every code other than 2, 5, 12, 15, 23 and 25 falls through to a generic
                        // snackbar whose text comes from getCerReasonText, using the event's
                        // answered and isGroup flags.
                        Debugger.i("PTT", "showCallEndSnackBar");

                        snackBarUtil = pttActivity.getSnackBarUtil();
                        layout = pttActivity.getSnackbarAnchor();

                        message = ErrorTextKt.getCerReasonText(pttActivity, callEndedEvent.answered, callEndedEvent.isGroup, callEndedEvent.reason);

                        sendMessage = callEndedEvent.sendMessage;
                        snackBarUtil.showError(layout, message,
                                callEndedEvent.call != null ? ViewUtils.INSTANCE.getCallTitle(callEndedEvent.call, pttActivity) : null,
                                sendMessage, callEndedEvent);

                    } else {
                        // On the barge path, reason 15 is ignored only when a call is present and
                        // was not mobile-originated; a null call or a mobile-originated call
                        // continues below.
                        if ((call != null) && (!call.isMobileOriginated())) {
                            Debugger.i("PTT", "handleBargeCall MO ignore CER");
                        } else {
                            if ((callEndedEvent.activeCount == 1) && callEndedEvent.answered) {
                                Debugger.i("PTT", "handleBargeCall MO alert");
                                DialogFactory dialogFactory = pttActivity.dialogFactory;
                                if (dialogFactory == null) {
                                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                                    throw null;
                                }
                                dialogFactory.dismissDialog("TAG_ALERT_CALL_ALERTING");
                            }

                            CallViewModel callVM = pttActivity.getCallViewModel();
                            ESChatChannel channel;
                            // A snackbar is shown only when the alternate feature is enabled and
                            // the call view model reports a transmit channel; otherwise channel
                            // stays null and reason 15 ends with no UI.
                            if (pttActivity.commonUseCase.isAlternateFeatureEnabled()) {
                                channel = callVM.getChannels().getTxChannel();
                            } else {
                                channel = null;
                            }

                            if (channel != null) {
                                int id = channel.entry.id;

                                snackBarUtil = pttActivity.getSnackBarUtil();
                                layout = pttActivity.getSnackbarAnchor();
                                message = ErrorTextKt.getCerReasonText(pttActivity, callEndedEvent.answered, callEndedEvent.isGroup, callEndedEvent.reason);
                                sendMessage = callEndedEvent.sendMessage;

                                snackBarUtil.showError(layout, message,
                                        callEndedEvent.call != null ? ViewUtils.INSTANCE.getCallTitle(callEndedEvent.call, pttActivity) : null,
                                        sendMessage, callEndedEvent);
                            }
                        }

                    }
                }
            }
            // Both non-retry paths end here. A Connected call state is replaced by Active wrapping
            // the event's call; any other state, including null, is left alone.
            if (this.activity.getPttActivityViewModel().getCallState().getValue() instanceof CallState.Connected) {
                this.activity.getPttActivityViewModel().getCallState().setValue(new CallState.Active(callEndedEvent.call));
            }
            return;
        }
        // Auto-retry events skip every dialog and the call-state update; they only restore the
        // connected flag and surface a snackbar.
        Debugger.w("PTT", "callEnded: emergencyAutoRetry");
        PttActivity pttActivity2 = this.activity;

        // areEqual treats null and false alike, so the flag is written whenever it is not already
        // TRUE; this avoids a redundant LiveData notification when it already is.
        if (!kotlin.jvm.internal.Intrinsics.areEqual((Boolean) pttActivity2.getPttActivityViewModel().getConnected().getValue(), Boolean.TRUE)) {
            this.activity.getPttActivityViewModel().getConnected().setValue(true);
        }
        SnackBarUtil snackBarUtil2 = this.activity.getSnackBarUtil();

        View h0 = this.activity.getSnackbarAnchor();

        // The snackbar is skipped when there is no anchor, or when the helper reports a snackbar
        // already active or emergency mode, so it never replaces one of those.
        if (h0 != null && !snackBarUtil2.isSnackBarActive && !snackBarUtil2.isEmergencyMode) {
            // Any earlier snackbar still held by the helper is dismissed before the new one takes
            // its slot.
            BaseTransientBottomBar baseTransientBottomBar = snackBarUtil2.snackBar;
            if (baseTransientBottomBar != null) {
                baseTransientBottomBar.dismiss();
            }
            TextView textView = null;
            // -2 is Snackbar.LENGTH_INDEFINITE, so the message stays until it is dismissed.
            Snackbar snackbar = Snackbar.make(h0, h0.getContext().getString(R.string.emergencyCallCanceled), -2);

            snackbar.setAnchorView(h0);

            // The helper's snackBar field is overwritten here so that the callback and show below
            // act on this instance.
            snackBarUtil2.snackBar = snackbar;
            View view = snackbar.getView();
            TextView snackText;
            // The text view lookup is guarded, so a missing snackbar_text view leaves the default
            // styling instead of failing.
            if (view != null) {
                snackText = (TextView) view.findViewById(R.id.snackbar_text);
            } else {
                snackText = null;
            }
            if (snackText instanceof TextView) {
                textView = snackText;
            }
            if (textView != null) {
                // Up to 10 lines, left gravity (3) and text-start alignment (2) let long messages
                // wrap fully and read from the start edge.
                textView.setMaxLines(10);
            }
            if (textView != null) {
                textView.setGravity(3);
            }
            if (textView != null) {
                textView.setTextAlignment(2);
            }

            BaseTransientBottomBar current = snackBarUtil2.snackBar;
            if (current != null) {
                // The callback is attached before show, so it sees this snackbar from its first
                // show event.
                current.addCallback(new SnackbarCallback(snackBarUtil2));
            }
            // Reads the helper's field back; at this point it holds the snackbar just built.
            if ((snackbar = snackBarUtil2.snackBar) != null) {
                snackbar.show();
            }
        }
    }
}
