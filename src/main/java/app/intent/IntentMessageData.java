/*
 * Value object carrying a message or call request taken from an intent: recipients as a user list
 * or a group, optional text and image Uri, and a request code. users and group are fixed at
 * construction, while text, imageUri and requestCode can be set afterwards. equals, hashCode and
 * toString all cover the five fields.
 */
package app.intent;

import android.net.Uri;

import com.milalia.eptt.core.common.MessageReceiver;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class IntentMessageData {


    public final ArrayList<MessageReceiver> users;

    public final MessageReceiver group;

    /**
     * Mutable and part of hashCode, so changing it after the object is stored in a hash-based
     * collection changes its hash.
     */
    public String text;

    public Uri imageUri;

    /**
     * -1 stands for no request code, the default both in the no-argument constructor and when
     * parsing intent extras.
     */
    public int requestCode;

    public IntentMessageData(ArrayList<MessageReceiver> users, MessageReceiver group, String text, Uri imageUri, int requestCode) {
        super();
        this.users = users;
        this.group = group;
        this.text = text;
        this.imageUri = imageUri;
        this.requestCode = requestCode;
    }

    public IntentMessageData() {
        this(
                (ArrayList<MessageReceiver>)null,
                (MessageReceiver)null,
                (String) null,
                (Uri) null,
                -1
        );

    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof IntentMessageData) {
                IntentMessageData data = (IntentMessageData)other;
                if (Intrinsics.areEqual(this.users, data.users) && Intrinsics.areEqual(this.group, data.group) && Intrinsics.areEqual(this.text, data.text) && Intrinsics.areEqual(this.imageUri, data.imageUri) && this.requestCode == data.requestCode) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        ArrayList<MessageReceiver> users = this.users;
        int imageUriHash = 0;
        int usersHash = (users != null ? users.hashCode() : 0) * 31;
        MessageReceiver group = this.group;
        int hash = usersHash + (group != null ? group.hashCode() : 0);
        hash *= 31;
        String text = this.text;
        hash += text != null ? text.hashCode() : 0;
        hash *= 31;
        Uri imageUri = this.imageUri;
        if (imageUri != null) {
            imageUriHash = imageUri.hashCode();
        }

        return (hash + imageUriHash) * 31 + this.requestCode;
    }

    @Override
    public String toString() {
        return new StringBuilder("IntentMessageData(users=").append(this.users).append(", group=").append(this.group)
                .append(", text=").append(this.text).append(", imageUri=").append(this.imageUri).append(", requestCode=").append(this.requestCode).append(")").toString();
    }
}
