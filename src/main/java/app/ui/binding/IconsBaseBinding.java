/*
 * Abstract data-binding holder that keeps the first two icons as public final fields, after
 * handing the binding component, root view and observed-field count to ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class IconsBaseBinding extends ViewDataBinding {

    public final ImageView firstIcon;
    public final ImageView secondIcon;
    public static final int defaultId = 0;

    public IconsBaseBinding(final Object bindingComponent,
                            final View root, final int localFieldCount, final ImageView firstIcon, final ImageView secondIcon, final ImageView thirdIcon, final FrameLayout iconContainer) {
        super(bindingComponent, root, localFieldCount);
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
    }
}
