/*
 * Keeps final references to the full-message image and its content, sender and timestamp text
 * views, assigned once right after the parent binding is set up.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class FullMessageBindingBase extends ViewDataBinding {
    public final ImageView fullImageBeingReceived;
    public final TextView fullTxtMessageContent;
    public final TextView fullTxtSenderName;
    public final TextView fullTxtTimeStamp;

    /**
     * The views arrive already cast from a bindings array; this constructor only stores them.
     */
    public FullMessageBindingBase(Object _bindingComponent, View _root, int _localFieldCount, ImageView fullImageBeingReceived, TextView fullTxtMessageContent, TextView fullTxtSenderName, TextView fullTxtTimeStamp, ConstraintLayout mainView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fullImageBeingReceived = fullImageBeingReceived;
        this.fullTxtMessageContent = fullTxtMessageContent;
        this.fullTxtSenderName = fullTxtSenderName;
        this.fullTxtTimeStamp = fullTxtTimeStamp;
    }
}
