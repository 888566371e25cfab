/*
 * Base for contact-group screens. The constructor forwards the binding component, root and local
 * field count to ViewDataBinding. It keeps the list, toolbar and title text views in public final
 * fields, so callers can use them without knowing the concrete binding; AddContactToGroupBinding
 * supplies them from its mapped slots.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class ContactGroupBaseBinding extends ViewDataBinding {

    public ContactGroupBaseBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView rvContactGroup, SwipeRefreshLayout swlContactGroup, Toolbar toolbar, TextView txtContactGroupName) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = rvContactGroup;
        this.toolbar = toolbar;
        this.titleText = txtContactGroupName;
    }

    public final RecyclerView recyclerView;
    public final Toolbar toolbar;
    public final TextView titleText;

    public static final int defaultTag = 0;
}
