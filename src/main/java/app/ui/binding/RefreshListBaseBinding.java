/*
 * Keeps a SwipeRefreshLayout and a RecyclerView in final public fields, assigned once by the
 * constructor after ViewDataBinding has set up the root; ChannelListBinding is one subclass that
 * supplies them.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class RefreshListBaseBinding extends ViewDataBinding  {

    /**
     * Fixed at 0 on class load.
     */
    public static final int DEFAULT_VALUE;

    public final SwipeRefreshLayout refreshLayout;
    public final RecyclerView recyclerView;

    static {
        DEFAULT_VALUE = 0;
    }

    public RefreshListBaseBinding(Object bindingComponent, View root, int localFieldCount
        , SwipeRefreshLayout refreshLayout
        , RecyclerView recyclerView
        ) {
        super(bindingComponent, root, localFieldCount);
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
    }

}
