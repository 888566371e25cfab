/*
 * Holds the views of a chat item layout so callers can set them directly. The constructor first
 * hands the binding component, root view and observed-field count to ViewDataBinding, then stores
 * each view passed in as a public final field that stays fixed for the binding's lifetime.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for a chat item with left and right icons, the left container and the root layout,
 * plus five texts.
 */
public abstract class ChatItemBaseBinding extends ViewDataBinding {

    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final ConstraintLayout leftContainer;
    public final ConstraintLayout rootLayout;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView statusText;
    public final TextView extraText;
    public static final int includeId = 0;

    public ChatItemBaseBinding(final Object bindingComponent,
                               final View root, final int localFieldCount, final ImageView leftIcon, final ImageView rightIcon, final ConstraintLayout leftContainer, final ConstraintLayout rightContainer, final TextView titleText, final TextView subtitleText, final TextView timeText, final TextView statusText, final TextView extraText) {
        super(bindingComponent, root, localFieldCount);
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.leftContainer = leftContainer;
        // The container passed as rightContainer is the one kept as rootLayout; no other field
        // holds it.
        this.rootLayout = rightContainer;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.timeText = timeText;
        this.statusText = statusText;
        this.extraText = extraText;
    }
}
