/*
 * Abstract binding base for a layout whose only kept view is a RecyclerView, exposed to subclasses
 * and callers through a final field.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBaseBinding extends ViewDataBinding {
    public static final int NONE = 0;

    public final RecyclerView recyclerView;

    public RecyclerBaseBinding(Object bindingComponent, View view, int localFieldCount, RecyclerView recyclerView) {
        super(bindingComponent, view, localFieldCount);

        this.recyclerView = recyclerView;
    }
}
