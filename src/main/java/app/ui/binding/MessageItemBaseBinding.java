/*
 * Abstract data-binding holder for a message list item. It keeps the message and attachment icons,
 * a new-message indicator layout, the root layout and the message, receive summary and time stamp
 * texts as public final fields. A subclass finds these views in the inflated layout and passes
 * them in, while ViewDataBinding gets the binding component, the root view and the count of
 * observed fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class MessageItemBaseBinding extends ViewDataBinding {

    public final ImageView attachmentIcon;
    public final ImageView messageIcon;
    public final ConstraintLayout newMessageIndicator;
    public final ConstraintLayout rootLayout;
    public final TextView messageText;
    public final TextView receiveSummaryText;
    public final TextView timeStampText;
    public static final int includeId = 0;

    public MessageItemBaseBinding(final Object bindingComponent,
                                  final View root, final int localFieldCount, final ImageView attachmentIcon, final ImageView messageIcon, final ConstraintLayout newMessageIndicator, final ConstraintLayout rootLayout, final TextView messageText, final TextView receiveSummaryText, final TextView timeStampText) {
        super(bindingComponent, root, localFieldCount);
        this.attachmentIcon = attachmentIcon;
        this.messageIcon = messageIcon;
        this.newMessageIndicator = newMessageIndicator;
        this.rootLayout = rootLayout;
        this.messageText = messageText;
        this.receiveSummaryText = receiveSummaryText;
        this.timeStampText = timeStampText;
    }
}
