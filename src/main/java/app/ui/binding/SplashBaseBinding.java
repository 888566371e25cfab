package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the splash layout. Only the progress and version texts are stored; the logo and
 * progress bar are dropped.
 */
public abstract class SplashBaseBinding extends ViewDataBinding {

    public final TextView progressText;
    public final TextView versionText;
    public static final int defaultId = 0;

    public SplashBaseBinding(final Object bindingComponent,
                             final View root, final int localFieldCount, final ImageView logoImage, final TextView progressText, final ProgressBar progressBar, final TextView versionText) {
        // logoImage and progressBar are accepted here but not kept.
        super(bindingComponent, root, localFieldCount);
        this.progressText = progressText;
        this.versionText = versionText;
    }
}
