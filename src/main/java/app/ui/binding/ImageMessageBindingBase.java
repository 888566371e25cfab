/*
 * Holds final references to an image message's picture and its sender-name and timestamp text
 * views. They are stored once, when cast views are passed in after the parent binding is
 * initialised.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ImageMessageBindingBase extends ViewDataBinding {
    public final ImageView imageBeingReceivedImv;
    public final TextView txtSenderNameImv;
    public final TextView txtTimeStampImv;

    public ImageMessageBindingBase(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageBeingReceivedImv, ConstraintLayout mainView, TextView txtSenderNameImv, TextView txtTimeStampImv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageBeingReceivedImv = imageBeingReceivedImv;
        this.txtSenderNameImv = txtSenderNameImv;
        this.txtTimeStampImv = txtTimeStampImv;
    }
}
