/*
 * Base for the full-screen image layout. It keeps the gesture image view, toolbar and title text
 * as public final fields. A static helper inflates R.layout.fragment_view_image through
 * DataBindingUtil and returns the result as this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bluebirdcorp.eptt.android.R;

public abstract class ImmersiveBaseBinding extends ViewDataBinding {

    public ImmersiveBaseBinding(Object bindingComponent, View root, int localFieldCount, GestureImageView immersiveImage, Toolbar toolbar, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.imvImmersiveMode = immersiveImage;
        this.toolbar = toolbar;
        this.txtToolBarTitle = titleText;
    }

    public final GestureImageView imvImmersiveMode;
    public final Toolbar toolbar;
    public final TextView txtToolBarTitle;

    public static final int defaultTag = 0;

    // Inflates fragment_view_image; the mapper hands back an ImmersiveImageBinding.
    public static ImmersiveBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // DataBindingUtil.inflate is generic, so the result is cast to ImmersiveBaseBinding at
        // this return. With attachToRoot false, the parent only supplies layout parameters and the
        // caller must add the view itself.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_view_image, root, attachToRoot);
    }
}
