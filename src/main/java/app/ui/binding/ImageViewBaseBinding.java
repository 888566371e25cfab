/*
 * Keeps one ImageView of a layout in a final public field set once by the constructor, after
 * ViewDataBinding has set up the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class ImageViewBaseBinding extends ViewDataBinding  {

    public static final int includeId;

    public final ImageView imageView;

    static {
        includeId = 0;
    }

    public ImageViewBaseBinding(Object bindingComponent, View root, int localFieldCount
        , ImageView imageView
        ) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
    }

}
