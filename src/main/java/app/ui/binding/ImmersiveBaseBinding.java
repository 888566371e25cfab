package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.alexvasilkov.gestures.views.GestureImageView;

/**
 * Base for immersive image layouts. It keeps the gesture image view, toolbar and title text passed
 * in.
 */
public abstract class ImmersiveBaseBinding extends ViewDataBinding {

    /**
     * Fields are assigned exactly as passed; null arguments are not rejected.
     */
    public ImmersiveBaseBinding(Object bindingComponent, View root, int localFieldCount, GestureImageView immersiveImage, Toolbar toolbar, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.immersiveImage = immersiveImage;
        this.toolbar = toolbar;
        this.titleText = titleText;
    }

    public final GestureImageView immersiveImage;
    public final Toolbar toolbar;
    public final TextView titleText;

    public static final int defaultTag = 0;
}
