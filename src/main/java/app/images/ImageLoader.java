package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import kotlin.jvm.internal.Intrinsics;

public final class ImageLoader {
    public static final ImageLoader INSTANCE = null;
    public static final RequestOptions requestOptions;

    static {
        // Sync icon while loading, broken-image icon on failure.
        RequestOptions options = new RequestOptions().placeholder(com.bluebirdcorp.eptt.android.R.drawable.ic_sync)
                .error(com.bluebirdcorp.eptt.android.R.drawable.ic_broken_image);
        Intrinsics.checkNotNullExpressionValue(options, "RequestOptions().placeho…drawable.ic_broken_image)");
        requestOptions = options;
    }

    /**
     * Loads the image into imageView as a bitmap, using the shared placeholder and error icons.
     * When uri is null, base64 must hold URL-safe Base64 data; decoding malformed data throws
     * before any request starts.
     */
    public static final void loadImage(Uri uri, ImageView imageView, String base64, Context cxt) {
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        Intrinsics.checkNotNullParameter(cxt, "cxt");

        // The image comes from the URI when there is one, else from URL-safe Base64 data.
        RequestBuilder<Bitmap> bitmapRequest = Glide.with(cxt).asBitmap()
                .load(uri == null ? Base64.decode(base64, Base64.URL_SAFE) : uri)
                .apply(requestOptions).diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontTransform().dontAnimate();
        // Delivers results straight to the view. When the request is cleared the bitmap is
        // cleared; load failures are not handled, so this target never shows the error drawable.
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                Intrinsics.checkNotNullParameter(bitmap, "resource");
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                imageView.setImageBitmap(null);
            }
        };
        // Starts the request with this target; the result callbacks above update imageView.
        bitmapRequest.into(target);
    }
}
