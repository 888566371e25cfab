/*
 * Keeps a final reference to the counter's root LinearLayout, set once after the parent binding is
 * built from the component, root view and local field count.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class NewMessageCountBindingBase extends ViewDataBinding {
    public final LinearLayout rootLayout;

    public NewMessageCountBindingBase(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout rootLayout, TextView txtNewMessCount) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
    }
}
