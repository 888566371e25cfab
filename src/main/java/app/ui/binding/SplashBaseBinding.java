/*
 * Abstract data-binding holder for a splash layout. It keeps the progress and version TextViews as
 * public final fields, after passing the binding component, root view and observed-field count on
 * to ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SplashBaseBinding extends ViewDataBinding {

    public final TextView progress;
    public final TextView version;
    public static final int defaultId = 0;

    public SplashBaseBinding(final Object bindingComponent,
                             final View root, final int localFieldCount, final ImageView logoImage, final TextView progress, final ProgressBar progressBar, final TextView version) {
        super(bindingComponent, root, localFieldCount);
        this.progress = progress;
        this.version = version;
    }
}
