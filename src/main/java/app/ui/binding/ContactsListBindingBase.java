/*
 * Holds final references to the contacts screen's refresh container and list. Both are set once in
 * the constructor, after the parent binding is built with the given component, root and local
 * field count.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class ContactsListBindingBase extends ViewDataBinding {
    public static final int includedLayouts = 0;
    public final SwipeRefreshLayout contactsRefreshContainer;
    public final RecyclerView rvList;

    public ContactsListBindingBase(Object _bindingComponent, View _root, int _localFieldCount, SwipeRefreshLayout contactsRefreshContainer, RecyclerView rvList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contactsRefreshContainer = contactsRefreshContainer;
        this.rvList = rvList;
    }
}
