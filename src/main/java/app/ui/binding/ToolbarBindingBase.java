/*
 * Holds a final reference to a layout's Toolbar. It is set once in the constructor, after the
 * parent binding is built from the component, root view and local field count.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class ToolbarBindingBase extends ViewDataBinding {
    public static final int includedLayouts = 0;
    public final Toolbar toolbar;

    public ToolbarBindingBase(Object _bindingComponent, View _root, int _localFieldCount, AppBarLayout appBar, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }
}
