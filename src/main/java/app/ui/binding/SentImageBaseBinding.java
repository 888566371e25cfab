/*
 * Base for the sent image message layout. It keeps the image and four text views (delivered state,
 * message content, read, time stamp) as public final fields. The constructor forwards the
 * component, root and field count to ViewDataBinding. SentImageMessageBinding supplies the views
 * from its slots, and SentMessageBinding casts one of its included bindings to this type.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class SentImageBaseBinding extends ViewDataBinding {

    public SentImageBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageFullMessSent, ConstraintLayout layoutMain, TextView txtDeliveredState, TextView txtMessageContent, TextView txtRead, TextView txtTimeStamp) {
        super(bindingComponent, root, localFieldCount);
        this.sentImage = imageFullMessSent;
        this.deliveredStateText = txtDeliveredState;
        this.messageContentText = txtMessageContent;
        this.readText = txtRead;
        this.timeStampText = txtTimeStamp;
    }

    public final ImageView sentImage;
    public final TextView deliveredStateText;
    public final TextView messageContentText;
    public final TextView readText;
    public final TextView timeStampText;
}
