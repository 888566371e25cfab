/*
 * Base for the group list layout. It forwards the component, root and field count to
 * ViewDataBinding and keeps the RecyclerView and SwipeRefreshLayout as public final fields.
 * GroupListBinding fills these from its mapped slots.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class GroupListBaseBinding extends ViewDataBinding {

    public GroupListBaseBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView rvGroupList, SwipeRefreshLayout swlGroupList) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = rvGroupList;
        this.refreshLayout = swlGroupList;
    }

    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout refreshLayout;

    public static final int defaultTag = 0;
}
