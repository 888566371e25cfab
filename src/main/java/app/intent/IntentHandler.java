/*
 * Turns one incoming Intent into at most one call on the Callback, chosen first by action and then
 * by boolean extras. A VIEW link whose host contains "activate" yields an activation id. The
 * custom send-message action and the standard SEND and SEND_MULTIPLE actions yield an
 * IntentMessageData. Any other action, a missing action, or a non-activation VIEW falls to the
 * extras, where the first set flag wins. buildMessageData reads the recipient extras that the
 * send-message and start-call paths share. When callback is null the intent is still parsed and
 * logged, but nothing is dispatched.
 */
package app.intent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IntentHandler {
    /**
     * Read afresh on every dispatch, so it can be set or replaced between intents; null turns
     * every intent into a no-op apart from parsing and logging.
     */
    public IntentHandler.Callback callback;

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String activationId = null;
        // Unknown or missing actions fall through to the extras handling below.
        unhandledAction: {
            if (action != null) {
                switch (action) {
                    // SEND and SEND_MULTIPLE leave the switch and share the text and stream
                    // handling after it.
                    case "android.intent.action.SEND":
                        break;
                    case "android.intent.action.VIEW": {
                        Uri uri = intent.getData();
                        // VIEW links whose host contains "activate", ignoring case, activate; every
                        // other VIEW intent goes on to the extras checks.
                        if ((uri != null ? uri.getHost() : null) != null && StringsKt.contains(uri.getHost(), "activate", false)) {
                            String cloudId = uri.getPath();
                            if (cloudId != null) {
                                // Drops the path's first character, the leading slash; for example
                                // a path "/AB12 " becomes "AB12 " and then "AB12" after trimming.
                                cloudId = cloudId.substring(1);
                                Intrinsics.checkNotNullExpressionValue(cloudId, "(this as java.lang.String).substring(startIndex)");
                                activationId = StringsKt.trim(cloudId).toString();
                            }

                            // An empty or missing id dispatches nothing, yet the return below
                            // still keeps the intent from reaching the extras checks.
                            if (activationId != null && activationId.length() != 0) {
                                Callback callback = this.callback;
                                if (callback != null) {
                                    callback.activate(activationId);
                                }
                            }
                            return;
                        }
                        // A view intent that is no activation link carries its request in the
                        // extras (the service's permission request).
                        break unhandledAction;
                    }
                    case "android.intent.action.SEND_MULTIPLE":
                        break;
                    case "com.milalia.eptt.android.intent.action.SEND_MSG": {
                        Callback callback = this.callback;
                        if (callback != null) {
                            // Recipients and request code come from the extras, and text and image
                            // are filled in afterwards on the mutable fields. Unlike the SEND
                            // path, the stream extra is cast straight to Uri rather than checked.
                            IntentMessageData msg = this.buildMessageData(intent);

                            msg.text = intent.getStringExtra("android.intent.extra.TEXT");
                            msg.imageUri = (Uri)intent.getParcelableExtra("android.intent.extra.STREAM");
                            callback.sendMessage(msg);
                        }
                        return;
                    }
                    default:
                        break unhandledAction;
                }

                String type = intent.getType();
                // Read as a CharSequence so styled shared text is accepted, then flattened to a
                // plain String.
                CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
                String text;
                if (textExtra != null) {
                    text = textExtra.toString();
                } else {
                    text = null;
                }

                Parcelable streamExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                // A stream extra that is not a Uri counts as absent.
                Uri uri = streamExtra instanceof Uri ? (Uri) streamExtra : null;

                String sendAction = intent.getAction();
                if (sendAction != null && sendAction.hashCode() == -58484670 && sendAction.equals("android.intent.action.SEND_MULTIPLE") && type != null && type.hashCode() == -1185250764) {
                    type.equals("image/");
                }

                // With neither text nor a stream Uri, the intent is consumed without a callback.
                // The message has no recipients and request code -1, the same defaults as the
                // no-argument IntentMessageData.
                if (text != null || uri != null) {
                    Callback callback = this.callback;
                    if (callback != null) {
                        callback.sendMessage(new IntentMessageData((ArrayList<MessageReceiver>)null, (MessageReceiver)null, text, uri, -1));
                    }
                }
                return;
            }
        }

        // Reached for a missing or unrecognised action and for VIEW intents that are not
        // activation links.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Logs each extra key before any flag is checked.
                Debugger.i("IPR", " processIntentExtras :  key received is " + key);
            }

            Callback callback;
            // The flags are tested in this fixed order and only the first true one is acted on, so
            // an intent carrying both the groups and map flags only opens groups.
            if (extras.getBoolean("com.milalia.eptt.android.REQUEST_PERMISSION", false)) {
                String[] permissions = extras.getStringArray("com.milalia.eptt.android.EXTRA_PERMISSIONS");
                int requestCode = extras.getInt("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", -1);
                // A missing request code reads as -1 and is dropped, as are null or empty
                // permission arrays.
                if (permissions != null && permissions.length != 0 && requestCode >= 0) {
                    callback = this.callback;
                    if (callback != null) {
                        callback.onIntentRequestPermissions(permissions, requestCode);
                    }
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.GROUPS")) {
                callback = this.callback;
                if (callback != null) {
                    callback.openGroups();
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.MAP")) {
                callback = this.callback;
                if (callback != null) {
                    callback.openMap();
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.MESSAGES")) {
                callback = this.callback;
                if (callback != null) {
                    callback.openMessages();
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.RECENTS")) {
                callback = this.callback;
                if (callback != null) {
                    callback.openRecents();
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.START_CALL")) {
                callback = this.callback;
                if (callback != null) {
                    callback.startCall(this.buildMessageData(intent));
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.intent.extra.VIEW_MSG")) {
                callback = this.callback;
                if (callback != null) {
                    // The message id is a plain intent extra; when it is missing, -1 is passed on
                    // unchanged.
                    long mid = intent.getLongExtra("mid", -1L);
                    callback.viewMessage(mid);
                }
            } else if (extras.getBoolean("com.milalia.eptt.android.FATAL", false)) {
                callback = this.callback;
                if (callback != null) {
                    // Passes null when no fatal message text was supplied.
                    callback.showFatalError(extras.getString("com.milalia.eptt.android.FATAL_MESSAGE", null));
                }
            }
        }
    }

    /**
     * The int "type" extra picks the recipient form: 0, which is also the default when absent,
     * reads a "contacts" list; 1 reads a "group" receiver; any other value gives neither. An extra
     * of the wrong class becomes null. Text and image are left null and the request code defaults
     * to -1. For example, type 1 with a group and no requestCode gives users null, that group, and
     * -1.
     */
    public final IntentMessageData buildMessageData(Intent intent) {
        int type = intent.getIntExtra("type", 0);
        int requestCode = intent.getIntExtra("requestCode", -1);
        ArrayList<MessageReceiver> contacts = null;
        MessageReceiver group = null;
        Serializable extra;
        switch(type) {
            case 0:
                extra = intent.getSerializableExtra("contacts");
                // Only the container is type-checked; the list's elements are taken to be
                // MessageReceivers unchecked.
                contacts = (ArrayList<MessageReceiver>)(extra instanceof ArrayList ? extra : null);
                group = (MessageReceiver)null;
                break;
            case 1:
                extra = intent.getSerializableExtra("group");
                group = (MessageReceiver)(extra instanceof MessageReceiver ? extra : null);
                contacts = (ArrayList<MessageReceiver>)null;
                break;
            default:
                contacts = (ArrayList<MessageReceiver>)null;
                group = (MessageReceiver)null;
        }

        return new IntentMessageData(contacts, group, (String)null, (Uri)null, requestCode);
    }



    /**
     * Each handleIntent call invokes at most one of these methods, and only from the path matching
     * its intent.
     */
    public interface Callback {
        void openMessages();
        void startCall(IntentMessageData data);
        void openMap();
        void activate(String activationId);
        void openGroups();
        void viewMessage(long messageId);
        void openRecents();
        void sendMessage(IntentMessageData data);
        // Named apart from an activity's final requestPermissions, which would answer this call.
        void onIntentRequestPermissions(String[] permissions, int requestCode);
        void showFatalError(String message);
    }
}
