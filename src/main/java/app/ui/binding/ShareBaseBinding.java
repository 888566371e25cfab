/*
 * Abstract data-binding base for a share layout with three floating action buttons and two texts.
 * Its constructor passes the binding component, the root view and the observed-field count on to
 * ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class ShareBaseBinding extends ViewDataBinding {

    public ShareBaseBinding(final Object bindingComponent,
                            final View root, final int localFieldCount, final FloatingActionButton fab, final FloatingActionButton fabAttachImage, final FloatingActionButton fabCamera, final TextView textviewMail, final TextView textviewShare) {
        super(bindingComponent, root, localFieldCount);
    }
}
