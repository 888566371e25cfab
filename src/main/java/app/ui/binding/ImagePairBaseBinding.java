/*
 * Keeps two ImageViews of a layout in final public fields, assigned once by the constructor after
 * ViewDataBinding has set up the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class ImagePairBaseBinding extends ViewDataBinding  {

    public static final int includeId;

    public final ImageView firstImage;
    public final ImageView secondImage;

    static {
        // Fixed at 0 when the class loads.
        includeId = 0;
    }

    public ImagePairBaseBinding(Object bindingComponent, View root, int localFieldCount
        , ImageView firstImage
        , ImageView secondImage
        ) {
        super(bindingComponent, root, localFieldCount);
        this.firstImage = firstImage;
        this.secondImage = secondImage;
    }

}
