/*
 * Displays a received encoded image. It clears the gesture image view, asks ImageLoader to load
 * the string into that view using the fragment's context, then records the string on the fragment.
 */
package app.ui.listeners;

import android.content.Context;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.milalia.eptt.android.fragment.ViewImageFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.images.ImageLoader;

import kotlin.jvm.internal.Intrinsics;

public final class ImageLoadObserver implements Observer<String> {
    public final ViewImageFragment fragment;
    public ImageLoadObserver(final ViewImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(final String encodedImage) {
        ViewImageFragment viewFragment = fragment;
        // A null string throws here, before the view is touched.
        Intrinsics.checkNotNullExpressionValue(encodedImage, "it");
        Debugger.i("VIMF", " decoding the image and displaying to user");
        ImageView imageView = viewFragment.imageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageView");
            throw null;
        }
        // Clearing the bitmap first drops the previous picture before loading starts.
        imageView.setImageBitmap(null);
        // imageView is read and null-checked a second time for the load call, and an unset field
        // throws UninitializedPropertyAccessException.
        GestureImageView gestureImageView = viewFragment.imageView;
        if (gestureImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageView");
            throw null;
        }
        Context context = viewFragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        ImageLoader.loadImage(null, gestureImageView, encodedImage, context);
        // The encoded string is stored only after loadImage returns.
        viewFragment.setEncodedImage(encodedImage);
    }
}
