/*
 * Passes the binding component, root view and local field count straight to ViewDataBinding, and
 * declares no fields of its own.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class TextBindingBase extends ViewDataBinding {

    public TextBindingBase(Object _bindingComponent, View _root, int _localFieldCount, TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
