/*
 * Keeps one ongoing notification, id 1, in step with the service, and posts separate
 * auto-cancelling alerts with ids 2 and 3. setCoreService must run first, since it stores the
 * host, creates the channel and enters the foreground. Each status, session and PTT callback
 * updates one of three fields and re-posts under id 1, so the ongoing notification is replaced in
 * place instead of stacking. build() composes its text from those fields, and appIntent supplies
 * the tap target for both the ongoing notification and the alerts.
 */
package com.milalia.eptt.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import app.notify.MessageFormatter;
import app.util.ActivityResolver;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

/**
 * The notifier the manifest names under "serviceNotification": it keeps ESChatService in the
 * foreground with one ongoing notification that shows the service's status (the session state,
 * available / DND / error, and the PTT call in progress). Tapping it opens the app's main class.
 * A missed call gets a notification of its own, naming the caller; tapped, it calls them back.
 * New messages get one too, with the sender and summary of each.
 */
public final class ServiceStatusNotification implements ESChatServiceNotification {
    private static final String TAG = "SSN";
    /**
     * The ongoing notification and both alerts all post on this one low-importance channel.
     */
    private static final String CHANNEL_ID = "eschat_service";
    /**
     * show() re-posts under this id, which updates the existing notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** The app cancels notification 2 when a message is viewed (ViewUtils.cancelNotification). */
    private static final int MESSAGE_ID = 2;
    private static final int MISSED_CALL_ID = 3;

    /**
     * Null until setCoreService runs. show() checks it, but statusUpdate and softwareInvalid read
     * strings through it, so they require setCoreService to have run first.
     */
    private ESChatService service;
    private String status = "";
    private String session = "";
    /**
     * Non-null while a PTT call is on, and then it replaces the status and session text entirely.
     */
    private String call = null;

    @Override
    public void setCoreService(ESChatService host) {
        service = host;
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    host.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW);
            host.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // startForeground also posts the first notification, built before any status or session
        // update has arrived.
        host.startForeground(NOTIFICATION_ID, build());
    }

    @Override
    public void statusUpdate(Status status, int appUpdateLevel) {
        // Any status other than NORMAL or DND, including null, maps to the not-connected text.
        int text = status == Status.NORMAL ? R.string.available : status == Status.DND ? R.string.dnd : R.string.service_not_connected;
        this.status = service.getString(text);
        show();
    }

    @Override
    public void sessionUpdate(int state) {
        session = SessionState.getName(state);
        show();
    }

    @Override
    public void startPttCall(int selectMode, CallType type, String ipAddress, int jniState, String groupName, boolean unsecuredToSecured, boolean secured) {
        // Only the group name is kept, so a null name makes build show status and session as if no
        // call were on.
        call = groupName;
        show();
    }

    @Override
    public void updatePttCall(int tcallState, int tfromId, String groupName, boolean granted, boolean unsecuredToSecured) {
        call = groupName;
        show();
    }

    @Override
    public void endPttCall(int tendReason, int endCode) {
        // Clearing call makes build fall back to the status and session text.
        call = null;
        show();
    }

    @Override
    public void softwareInvalid() {
        // Holds until the next statusUpdate replaces it.
        status = service.getString(R.string.service_software_invalid);
        show();
    }

    @Override
    public void pttKeyPressed() {
        Debugger.i(TAG, "pttKeyPressed");
    }

    @Override
    public void notifyEarpieceMode() {
        Debugger.i(TAG, "notifyEarpieceMode");
    }

    @Override
    public void notifySpeakerMode() {
        Debugger.i(TAG, "notifySpeakerMode");
    }

    @Override
    public void messageNotify(long eventTypeMsg, MessageMetaData[] messageMetaData) {
        // This overload only logs; message alerts come from the (int, int, array) overload below.
        Debugger.i(TAG, "messageNotify type=" + eventTypeMsg);
    }

    /**
     * New messages (command: how many): one notification, a line each from MessageFormatter; tapped,
     * it opens the newest one's conversation through the app's view-message intent (IntentHandler's VIEW_MSG).
     */
    @Override
    public void messageNotify(int command, int arg0, MessageMetaData[] messageMetaData) {
        Debugger.i(TAG, "messageNotify command=" + command);
        // A null or empty batch posts nothing and leaves any earlier message alert as it was.
        if (service != null && messageMetaData != null && messageMetaData.length > 0) {
            MessageFormatter formatter = new MessageFormatter(service);
            SpannableStringBuilder lines = new SpannableStringBuilder();
            long newest = 0;
            for (MessageMetaData message : messageMetaData) {
                lines.append(formatter.formatMessage(message));
                // Keeps the largest mid; for mids 7, 12 and 9 the extra carries 12. Starting at 0
                // means a negative mid never wins.
                newest = Math.max(newest, message.mid);
            }
            // Dropping the first character removes that leading break, so "\nA\nB" becomes "A\nB".
            CharSequence text = lines.subSequence(1, lines.length());   // each line starts with a line break
            Intent view = appIntent();
            if (view != null) {
                // If no main class is found, the alert still posts, but with no tap action.
                view.putExtra("com.milalia.eptt.android.intent.extra.VIEW_MSG", true).putExtra("mid", newest);
            }
            // command is the format argument of the title; BigTextStyle lets the expanded view
            // show every line rather than only the first.
            post(MESSAGE_ID, alert(service.getString(R.string.new_messages, command), text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text)), view);
        }
    }

    @Override
    public void missedCallNotify(CallHistEntry callHistEntry) {
        Debugger.i(TAG, "missedCallNotify");
        // Missed is an incoming call left unanswered (as the recents' endless alert tells it).
        if (service != null && callHistEntry.missed && !callHistEntry.mobileOriginated) {
            CallHistEntry.Participant from = callHistEntry.originator;
            // With no originator there is no callback intent, so the alert has empty text and no
            // tap action.
            Intent callBack = from != null ? appIntent() : null;
            if (callBack != null) {
                // Tapped, it calls the caller back: the app's start-call intent (IntentHandler).
                ArrayList<MessageReceiver> caller = new ArrayList<>();
                // The caller travels as a one-element ArrayList of serializable receivers.
                caller.add(new MessageReceiver(from.userId, from.username));
                callBack.putExtra("com.milalia.eptt.android.intent.extra.START_CALL", true)
                        .putExtra("type", 0)
                        .putExtra("contacts", caller)
                        .putExtra("requestCode", MISSED_CALL_ID);
            }
            post(MISSED_CALL_ID, alert(service.getString(R.string.missed_call), from != null ? from.username : ""), callBack);
        }
    }

    /** An intent for the app's main class (the manifest's uiMainClass), or null when it names none. */
    private Intent appIntent() {
        Class<?> ui = ActivityResolver.getMetaDataClass(service, "uiMainClass");
        return ui != null ? new Intent(service, ui) : null;
    }

    /** A notification that goes away when tapped. */
    private NotificationCompat.Builder alert(CharSequence title, CharSequence text) {
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    /** Posts the notification as id; tapped, it sends tap to the app (when there is one). */
    private void post(int id, NotificationCompat.Builder builder, Intent tap) {
        if (tap != null) {
            // The id doubles as the request code, which keeps the message and missed-call taps in
            // separate PendingIntents. FLAG_UPDATE_CURRENT overwrites the extras of an earlier
            // intent with the same id, so the latest alert's tap wins. API 31 and later require a
            // mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(service, id, tap,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        service.getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    private void show() {
        // Before setCoreService there is no host and updates are dropped; the first update after
        // it shows all the stored fields.
        if (service != null) {
            service.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, build());
        }
    }

    private Notification build() {
        Context context = service;
        // For example, status A and session S give "A · S", an empty session gives just "A", and
        // during a call only the group name shows.
        String text = call != null ? call : (status + (session.isEmpty() ? "" : " · " + session));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(com.britetia.csmlib.R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent open = appIntent();
        if (open != null) {
            // Uses request code 0 with no extras and no update flag, unlike post().
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
