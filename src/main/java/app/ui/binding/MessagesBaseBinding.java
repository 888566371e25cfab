/*
 * Abstract data-binding holder for a messages screen. It keeps the root CoordinatorLayout, the
 * RecyclerView of messages and the text for an empty thread as public final fields, set once from
 * views a subclass finds in the inflated layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class MessagesBaseBinding extends ViewDataBinding {

    public final CoordinatorLayout rootLayout;
    public final RecyclerView messagesList;
    public final TextView emptyMessageText;
    public static final int defaultId = 0;

    public MessagesBaseBinding(final Object bindingComponent,
                               final View root, final int localFieldCount, final CoordinatorLayout rootLayout, final RecyclerView messagesList, final TextView emptyMessageText) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.messagesList = messagesList;
        this.emptyMessageText = emptyMessageText;
    }
}
