/*
 * Base for the sent image-with-text layout. It keeps the image and the time stamp, delivered state
 * and message content text views as public final fields, and forwards the component, root and
 * field count to ViewDataBinding. SentMessageBinding casts one of its included bindings to this
 * type.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class SentImageTextBaseBinding extends ViewDataBinding {

    public SentImageTextBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageSent, ConstraintLayout layoutMain, TextView txtTimeStamp, TextView txtDeliveredState, TextView txtMessageContent) {
        super(bindingComponent, root, localFieldCount);


        this.sentImage = imageSent;
        this.timeStampText = txtTimeStamp;
        this.deliveredStateText = txtDeliveredState;
        this.messageContentText = txtMessageContent;
    }

    public final ImageView sentImage;
    public final TextView timeStampText;
    public final TextView deliveredStateText;
    public final TextView messageContentText;
}
