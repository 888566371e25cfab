/*
 * Holds the message detail screen's views: two nested bindings for full and image messages, four
 * Group views and five text views. Most fields take an argument with a different name, so the
 * assignments below are the only map between argument names and field names.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

public abstract class MessageDetailBindingBase extends ViewDataBinding {
    public static final int includedLayouts = 0;
    public final FullMessageBindingBase fullMessageBinding;
    public final Group headerGroup;
    public final Group secondGroup;
    public final ImageMessageBindingBase imageMessageBinding;
    public final Group locationMessageGroup;
    public final Group fourthGroup;
    public final TextView headerText;
    public final TextView senderText;
    public final TextView txtSenderName;
    public final TextView contentText;
    public final TextView infoText;

    public MessageDetailBindingBase(Object _bindingComponent, View _root, int _localFieldCount, Group fullMessageLayoutGroup, LinearLayout mainView, ConstraintLayout rootLayout, LinearLayout fullMessageLayout, FullMessageBindingBase fullMessageLayout2, ImageMessageBindingBase imageMessageLayout, Group imageMessageGroup, Group locationMessageGroup, Group textMessageGroup, TextView txtMessageContent, TextView txtNoMessage, TextView txtSenderName, TextView txtTimeStamp, TextView txtType) {
        super(_bindingComponent, _root, _localFieldCount);
        // headerGroup holds fullMessageLayoutGroup; below, secondGroup holds imageMessageGroup and
        // fourthGroup holds textMessageGroup.
        this.headerGroup = fullMessageLayoutGroup;
        // Both nested bindings are typed as their abstract bases, so the caller passes whichever
        // subclass it built for each included layout.
        this.fullMessageBinding = fullMessageLayout2;
        this.imageMessageBinding = imageMessageLayout;
        this.secondGroup = imageMessageGroup;
        this.locationMessageGroup = locationMessageGroup;
        this.fourthGroup = textMessageGroup;
        // headerText holds txtMessageContent, senderText holds txtNoMessage, contentText holds
        // txtTimeStamp and infoText holds txtType.
        this.headerText = txtMessageContent;
        this.senderText = txtNoMessage;
        this.txtSenderName = txtSenderName;
        this.contentText = txtTimeStamp;
        this.infoText = txtType;
    }
}
