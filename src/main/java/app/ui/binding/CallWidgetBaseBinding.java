/*
 * Abstract data-binding holder for a layout with a root ConstraintLayout and a RecyclerView list.
 * A subclass finds both views in the inflated layout and passes them in, and the constructor
 * stores them as public final fields.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CallWidgetBaseBinding extends ViewDataBinding {

    public final ConstraintLayout rootLayout;
    public final RecyclerView widgetList;
    public static final int defaultId = 0;

    public CallWidgetBaseBinding(final Object bindingComponent,
                                 final View root, final int localFieldCount, final ConstraintLayout rootLayout, final RecyclerView widgetList) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.widgetList = widgetList;
    }
}
