/*
 * Turns dialog events into call alert dialogs on the activity, and logs every event first. An
 * incoming-call event starts a ring timeout on the core service's timer scheduler, then shows an
 * answer/ignore dialog titled with the caller's name. A call-alert event shows a dialog naming the
 * callee, with one cancel label and two AlertCallAction callbacks. Both branches read the
 * activity's dialogFactory, which must already be assigned. Any other event type is only logged.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import app.audio.routing.CallItem;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.call.event.AlarmTimers;
import app.drawer.dsl.ViewUtils;
import app.ui.status.DialogEvent;
import app.call.ui.CallRingTimeout;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.ShowTerminatingAlertDialogConfirm;
import com.milalia.eptt.android.ShowTerminatingAlertDialogRequestFloor;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import unnamed.AlertCallAction;

public final class AlertDialogObserver<T> implements Observer {
    public final PttActivity activity;

    public AlertDialogObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        DialogEvent it = (DialogEvent) o;
        StringBuilder sb = new StringBuilder();
        sb.append("show dialog event event=");
        sb.append(it);
        Debugger.i("PTT", sb.toString());
        if (it instanceof DialogEvent.IncomingCallEvent) {
            PttActivity target = this.activity;
            CallItem call = ((DialogEvent.IncomingCallEvent) it).eschatCall;
            Debugger.i("PTT", "showTerminatingAlertDialog call.originator=" + call.getOriginatorParticipant());
            Configuration configuration;
            Configuration.IntParameter alertCallRingTime;
            int ringTimeSeconds;
            // Any missing link in the configuration or parameter chain falls back to 30 seconds.
            if ((configuration = target.commonUseCase.getConfiguration()) != null
                    && (alertCallRingTime = configuration.alertCallRingTime) != null) {
                // The parameter's use value is multiplied by 1000 for the timer below, so 45
                // becomes a 45000 ms timeout.
                ringTimeSeconds = alertCallRingTime.use;
            } else {
                ringTimeSeconds = 30;
            }
            ServiceBinder binder;
            CoreServiceManager host;
            AlarmTimers callTimers;
            // The scheduler is used only when the connection is bound and both the binder and its
            // core are non-null. Otherwise callTimers stays null and no timer is started.
            if (ESChatServiceConnection.bound && (binder = ESChatServiceConnection.service) != null && (host = binder.service.core) != null) {
                callTimers = host.scheduler;
            } else {
                callTimers = null;
            }
            // Throws at once if the event carries no call, before any timeout is created.
            Intrinsics.checkNotNullParameter(call, "$this$startExpiring");
            // The incoming alert expires after the configured ring time
            if (ringTimeSeconds > 0) {
                // A ring time of zero or less creates no timeout, so the alert is never set to
                // expire.
                CallRingTimeout timeout = new CallRingTimeout(call);
                // The timeout is registered as the pending listener even when no scheduler was
                // found and no timer gets set.
                ViewUtils.INSTANCE.setPendingListener(timeout);
                if (callTimers != null) {
                    // Casting to long before multiplying keeps large ring times from overflowing
                    // int; the default 30 gives 30000.
                    callTimers.setTimer(timeout, (long) ringTimeSeconds * 1000);
                }
            }
            DialogFactory factory = target.dialogFactory;
            // If the activity's dialogFactory has not been assigned, this throws an
            // UninitializedPropertyAccessException, so the throw null after it is never reached.
            if (factory == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                throw null;
            }
            // The title is the incoming_call text, the literal " from ", then the caller's name.
            StringBuilder builder = new StringBuilder().append(target.getString(R.string.incoming_call)).append(" from ");
            Participant originator = call.getOriginatorParticipant();
            String name;
            // Uses the unknown text when there is no originator or the originator has no name.
            if (originator == null || (name = originator.name) == null) {
                name = target.getString(R.string.unknown);
                Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
            }
            String title = builder.append(name).toString();
            String answer = target.getString(R.string.answer);
            Intrinsics.checkNotNullExpressionValue(answer, "getString(R.string.answer)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
            // Button labels are upper-cased with the default locale, so the result can differ
            // between locales.
            String answerLabel = answer.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(answerLabel, "(this as java.lang.String).toUpperCase(locale)");
            // Answer runs ShowTerminatingAlertDialogConfirm with the activity and call; ignore
            // runs ShowTerminatingAlertDialogRequestFloor with the call.
            ShowTerminatingAlertDialogConfirm answerAction = new ShowTerminatingAlertDialogConfirm(target, call);
            String ignore = target.getString(R.string.ignore);
            Intrinsics.checkNotNullExpressionValue(ignore, "getString(R.string.ignore)");
            Locale locale1 = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale1, "Locale.getDefault()");
            String ignoreLabel = ignore.toUpperCase(locale1);
            Intrinsics.checkNotNullExpressionValue(ignoreLabel, "(this as java.lang.String).toUpperCase(locale)");
            // The tag string lets this dialog be found again by tag; nothing runs on cancel.
            factory.showYesNoCancelDialog("", title, answerLabel, answerAction, ignoreLabel, new ShowTerminatingAlertDialogRequestFloor(call),
                    "TAG_ALERT_CALL_BEING_ALERTED", false, () -> Unit.INSTANCE);
        } else if (it instanceof DialogEvent.CallAlertDialogEvent) {
            PttActivity target = this.activity;
            CallItem call = ((DialogEvent.CallAlertDialogEvent) it).eschatCall;
            Debugger.i("PTT", "showOriginatingAlertDialog");
            Participant[] participants = call.getParticipants();
            // Stays empty when participants is null or every participant has the originator's
            // name.
            String calleeName = "";
            if (participants != null) {
                // The loop never breaks, so when several participants differ from the originator,
                // the last one's name is used. With no originator, a participant whose name is
                // null counts as a match and is skipped.
                for (Participant participant : participants) {
                    String name = participant.name;
                    Participant originator = call.getOriginatorParticipant();
                    if (!Intrinsics.areEqual(name, originator != null ? originator.name : null)) {
                        calleeName = participant.name;
                        Intrinsics.checkNotNullExpressionValue(calleeName, "it.name");
                    }
                }
            }
            DialogFactory factory = target.dialogFactory;
            if (factory == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialogFactory");
                throw null;
            }
            // The alerting text, a space, then the callee. When no callee is found, the message
            // ends in a trailing space.
            String message = target.getString(R.string.alerting) + " " + calleeName;
            String cancel = target.getString(R.string.cancel_alert_user);
            Intrinsics.checkNotNullExpressionValue(cancel, "getString(R.string.cancel_alert_user)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
            String cancelLabel = cancel.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(cancelLabel, "(this as java.lang.String).toUpperCase(locale)");
            // Both callbacks wrap the same call and differ only in the first argument, 0 or 1. The
            // tag lets this dialog be told apart from the incoming one.
            factory.showYesCancelDialogWithDefaults("", message, cancelLabel, new AlertCallAction(0, call), new AlertCallAction(1, call), "TAG_ALERT_CALL_ALERTING", false);
        }
    }
}
