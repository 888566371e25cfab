package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import b.f.a.f;
import b.f.a.n.e;
import b.f.a.n.h.c;

import x0.h.b.g;

public final class ImageLoader {
    public static final ImageLoader INSTANCE = null;
    public static final e requestOptions;

    static {
        // Sync icon while loading, broken-image icon on failure.
        b.f.a.n.a_2 options = ((e) new e().j(com.bluebirdcorp.eptt.android.R.drawable.ic_sync))
                .f(com.bluebirdcorp.eptt.android.R.drawable.ic_broken_image);
        g.c(options, "RequestOptions().placeho…drawable.ic_broken_image)");
        requestOptions = (e) options;
    }

    /**
     * Loads the image into imageView as a bitmap, using the shared placeholder and error icons.
     * When uri is null, base64 must hold URL-safe Base64 data; decoding malformed data throws
     * before any request starts.
     */
    public static final void loadImage(Uri uri, ImageView imageView, String base64, Context cxt) {
        g.d(imageView, "imageView");
        g.d(cxt, "cxt");

        f requestManager = b.f.a.b_2.d(cxt);
        b.f.a.e builder = new b.f.a.e<>(requestManager.g, requestManager, Bitmap.class, requestManager.h).a(f.f);
        // The image comes from the URI when there is one, else from URL-safe Base64 data.
        builder.K = uri == null ? Base64.decode(base64, Base64.URL_SAFE) : uri;
        // Marks the model as set, so the request uses K rather than an empty model.
        builder.N = true;

        b.f.a.n.a_2 options = (b.f.a.e) ((b.f.a.e) builder.a(requestOptions).d(b.f.a.j.p.i.a)).e();
        b.f.a.e bitmapRequest = (b.f.a.e) options.m(b.f.a.j.r.g.i.b_4, Boolean.TRUE);
        // Delivers results straight to the view. On failure the bitmap is cleared, so the error
        // drawable passed to h is never shown by this target.
        c target = new c() {
            @Override
            public void d(Object resource, b.f.a.n.i.b_2 transition) {
                Bitmap bitmap = (Bitmap) resource;
                g.d(bitmap, "resource");
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void h(Drawable errorDrawable) {
                imageView.setImageBitmap(null);
            }
        };
        // Starts the request with this target; the result callbacks above update imageView.
        bitmapRequest.u(target, null, bitmapRequest, b.f.a.p.e.a);
    }
}
