/*
 * Abstract data-binding holder for a group details screen. A subclass passes in the root layout,
 * the group icon, the name and type texts, the members list inside a SwipeRefreshLayout and a
 * loading text, and the constructor keeps them as public final fields. The superclass constructor
 * receives the binding component, the root view and the count of observed fields, which
 * GroupDetailsBinding gives as 0.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class GroupDetailsBaseBinding extends ViewDataBinding {

    public final ConstraintLayout rootLayout;
    public final ImageView groupIcon;
    public final RecyclerView groupMembersList;
    public final SwipeRefreshLayout membersRefreshLayout;
    public final TextView groupNameText;
    public final TextView groupTypeText;
    public final TextView loadingText;
    public static final int defaultId = 0;

    public GroupDetailsBaseBinding(final Object bindingComponent,
                                   final View root, final int localFieldCount, final View groupMembersDivider, final ConstraintLayout rootLayout, final ImageView groupIcon, final RecyclerView groupMembersList, final SwipeRefreshLayout membersRefreshLayout, final TextView groupNameText, final TextView groupTypeText, final TextView loadingText) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.groupIcon = groupIcon;
        this.groupMembersList = groupMembersList;
        this.membersRefreshLayout = membersRefreshLayout;
        this.groupNameText = groupNameText;
        this.groupTypeText = groupTypeText;
        this.loadingText = loadingText;
    }
}
