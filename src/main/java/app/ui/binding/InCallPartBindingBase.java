/*
 * Stores the root layout, image and name text of the in-call layout under shorter field names. The
 * argument ivCallViewPresence becomes presenceImage and txtInCallPartName becomes partNameText.
 * All fields are final and set once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class InCallPartBindingBase extends ViewDataBinding {
    public static final int includeId = 0;
    public final ConstraintLayout mainView;
    public final ImageView presenceImage;
    public final TextView partNameText;

    public InCallPartBindingBase(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout mainView, ImageView ivCallViewPresence, TextView txtInCallPartName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mainView = mainView;
        this.presenceImage = ivCallViewPresence;
        this.partNameText = txtInCallPartName;
    }
}
