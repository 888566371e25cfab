/*
 * Defines the three holder kinds of the picker grid that CallbackHost creates: an image row with a
 * selection marker, and the photo and camera tiles. Each wires its click listener once at
 * construction. The tiles also set their icon then, because CallbackHost binds nothing further
 * into them, while the image row gets its behaviour later through clickHandler.
 */
package app.chat.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ImagePairBaseBinding;
import app.ui.binding.ImageViewBaseBinding;

import com.bluebirdcorp.eptt.android.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("LocalVariableName")
public abstract class MediaViewHolder
extends RecyclerView.ViewHolder {

    /**
     * The marker argument is ignored; the view is handed to RecyclerView.ViewHolder.
     */
    public MediaViewHolder(final View v, final DefaultConstructorMarker m) {
        super(v);
    }


    public static final class ImageViewHolder extends MediaViewHolder {
        /**
         * Set by CallbackHost on each bind; stays null until the first bind.
         */
        public Function2<? super View, ? super Integer, Unit> clickHandler;
        public final ImagePairBaseBinding binding;

        public ImageViewHolder(final ImagePairBaseBinding binding) {
            super(binding.getRoot(), null);
            Intrinsics.checkNotNullParameter(binding, "binding");
            Intrinsics.checkNotNullExpressionValue(binding.getRoot(), "binding.root");
            this.binding = binding;
            binding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Reading the field at tap time lets a rebind swap the handler without a new
                    // listener; a tap before any bind does nothing.
                    final Function2<? super View, ? super Integer, Unit> handler = clickHandler;
                    if (handler != null) {
                        ImageView selectView = binding.secondImage;
                        Intrinsics.checkNotNullExpressionValue(selectView, "binding.ivSelect");
                        // getAdapterPosition returns RecyclerView.NO_POSITION, -1, when the holder
                        // has no current position, and that value is passed on unchanged.
                        handler.invoke(selectView, getAdapterPosition());
                    }

                }
            });
        }
    }

    public static final class PhotoIconHolder
    extends MediaViewHolder {

        public final ImageViewBaseBinding binding;

        public PhotoIconHolder(
            final ImageViewBaseBinding binding,
            final Function0<Unit> clickListener
        ) {
            super(binding.getRoot(), null);
            Intrinsics.checkNotNullParameter(binding, "binding");
            Intrinsics.checkNotNullParameter(clickListener, "clickListener");
            Intrinsics.checkNotNullExpressionValue(binding.getRoot(), "binding.root");
            this.binding = binding;
            binding.getRoot().setOnClickListener(new PhotoIconClickListener(clickListener));
            // The icon is set once here; the same layout serves the camera tile, which sets a
            // camera icon instead.
            binding.imageView.setImageResource(R.drawable.ic_insert_photo);
        }

    }

    public static final class CameraIconHolder
    extends MediaViewHolder {

        public final ImageViewBaseBinding binding;

        public CameraIconHolder(
            final ImageViewBaseBinding binding,
            final Function0<Unit> clickListener) {
            super(binding.getRoot(), null);
            Intrinsics.checkNotNullParameter(binding, "binding");
            Intrinsics.checkNotNullParameter(clickListener, "clickListener");
            Intrinsics.checkNotNullExpressionValue(binding.getRoot(), "binding.root");
            this.binding = binding;
            binding.getRoot().setOnClickListener(new CameraIconClickListener(clickListener));
            binding.imageView.setImageResource(R.drawable.ic_camera);
        }

    }

}
