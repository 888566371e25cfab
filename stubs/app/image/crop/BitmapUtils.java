// Stand-in for the image cropper's BitmapUtils (com.theartofdev.edmodo.cropper.BitmapUtils in
// Android-Image-Cropper 2.8.x, not served by any registry), under the package the tree's copies of
// that library's worker tasks use without an import: app/image/crop/CropLoadTask.java and
// CropTask.java. Only the members those two call: decoding a sampled bitmap from a URI, cropping
// (from a URI or from a loaded bitmap) by the four corner points of the crop window, resizing, and
// writing to a URI.
package app.image.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BitmapUtils {

    private BitmapUtils() {
    }

    /** A decoded bitmap and the sample size it was decoded with (1, 2, 4, ...). */
    static final class SampledBitmap {
        final Bitmap bitmap;
        final int sampleSize;

        SampledBitmap(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
        }
    }

    /**
     * A bitmap and the rotation (degrees) to apply when showing or cropping it; the bitmap itself
     * is not rotated (the crop view rotates its drawing and the crop, as the library does).
     */
    static final class RotatedBitmap {
        final Bitmap bitmap;
        final int degrees;

        RotatedBitmap(Bitmap bitmap, int degrees) {
            this.bitmap = bitmap;
            this.degrees = degrees;
        }
    }

    /** Decodes the image at uri, sampled down (power of 2) to fit in reqWidth x reqHeight. */
    static SampledBitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = decodeBounds(resolver, uri);
        int sampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        Bitmap bitmap = decode(resolver, uri, sampleSize);
        return new SampledBitmap(bitmap, sampleSize);
    }

    /**
     * Crops the image at uri. points are the crop window's corners in the original image's pixels
     * (orgWidth x orgHeight); the image is decoded sampled down so the cropped part is no larger
     * than needed for reqWidth x reqHeight (0: full resolution), then cropped as a loaded bitmap.
     */
    static SampledBitmap cropBitmap(Context context, Uri uri, float[] points, int degreesRotated,
                                    int orgWidth, int orgHeight, boolean fixAspectRatio,
                                    int aspectRatioX, int aspectRatioY, int reqWidth, int reqHeight,
                                    boolean flipHorizontally, boolean flipVertically) {
        Rect rect = rectFromPoints(points, orgWidth, orgHeight, fixAspectRatio, aspectRatioX, aspectRatioY);
        int sampleSize = (reqWidth > 0 && reqHeight > 0)
                ? sampleSizeFor(rect.width(), rect.height(), reqWidth, reqHeight) : 1;
        Bitmap full = decode(context.getContentResolver(), uri, sampleSize);
        // The decoder may not honour the requested sample size exactly; scale the points by the
        // size actually decoded.
        float scaleX = full.getWidth() / (float) orgWidth;
        float scaleY = full.getHeight() / (float) orgHeight;
        float[] scaled = new float[points.length];
        for (int i = 0; i < points.length; i += 2) {
            scaled[i] = points[i] * scaleX;
            scaled[i + 1] = points[i + 1] * scaleY;
        }
        // An OutOfMemoryError during the crop reaches the caller here, whereas the library's
        // cropBitmap retries the crop with a doubled sample multiplier.
        try {
            SampledBitmap cropped = cropLoadedBitmap(full, scaled, degreesRotated, fixAspectRatio,
                    aspectRatioX, aspectRatioY, flipHorizontally, flipVertically);
            return new SampledBitmap(cropped.bitmap, sampleSize);
        } finally {
            if (full != null && !full.isRecycled()) {
                full.recycle();
            }
        }
    }

    /**
     * Crops a loaded bitmap by the crop window's corners (points in the bitmap's pixels: left-top,
     * right-top, right-bottom, left-bottom of the window as seen on screen), rotating by
     * degreesRotated and flipping as asked. The result is a new bitmap (the source is left alone).
     */
    static SampledBitmap cropLoadedBitmap(Bitmap bitmap, float[] points, int degreesRotated,
                                          boolean fixAspectRatio, int aspectRatioX, int aspectRatioY,
                                          boolean flipHorizontally, boolean flipVertically) {
        Rect rect = rectFromPoints(points, bitmap.getWidth(), bitmap.getHeight(), fixAspectRatio,
                aspectRatioX, aspectRatioY);
        Matrix matrix = new Matrix();
        matrix.setRotate(degreesRotated, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        Bitmap result = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
        if (result == bitmap) {
            result = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
        if (degreesRotated % 90 != 0) {
            // The window is a rotated rectangle in the source; the rotated bounding box holds it
            // centred, with corners of background around it. Cut the window itself out.
            int w = Math.round(distance(points, 0, 2));
            int h = Math.round(distance(points, 2, 4));
            w = Math.max(1, Math.min(w, result.getWidth()));
            h = Math.max(1, Math.min(h, result.getHeight()));
            Bitmap inner = Bitmap.createBitmap(result, (result.getWidth() - w) / 2, (result.getHeight() - h) / 2, w, h);
            if (inner != result) {
                result.recycle();
                result = inner;
            }
        }
        return new SampledBitmap(result, 1);
    }

    /**
     * Resizes after cropping. sizeOptions is the ordinal of the library's RequestSizeOptions:
     * 0 NONE, 1 SAMPLING (both: unchanged here), 2 RESIZE_INSIDE (shrink to fit, never enlarge),
     * 3 RESIZE_FIT (shrink or enlarge to fit), 4 RESIZE_EXACT (exactly reqWidth x reqHeight).
     */
    static Bitmap resizeBitmap(Bitmap bitmap, int reqWidth, int reqHeight, int sizeOptions) {
        if (bitmap == null || reqWidth <= 0 || reqHeight <= 0 || sizeOptions < 2 || sizeOptions > 4) {
            return bitmap;
        }
        // Scaling errors reach the caller here, whereas the library's resizeBitmap catches any
        // exception and returns the bitmap unresized.
        Bitmap resized = null;
        if (sizeOptions == 4) {
            resized = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
        } else {
            float scale = Math.max(bitmap.getWidth() / (float) reqWidth, bitmap.getHeight() / (float) reqHeight);
            if (scale > 1 || sizeOptions == 3) {
                resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() / scale)),
                        Math.max(1, (int) (bitmap.getHeight() / scale)), false);
            }
        }
        if (resized != null && resized != bitmap) {
            bitmap.recycle();
            return resized;
        }
        return bitmap;
    }

    /** Compresses the bitmap into the content or file at uri. */
    static void writeBitmapToUri(Context context, Bitmap bitmap, Uri uri, Bitmap.CompressFormat format,
                                 int quality) throws FileNotFoundException {
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException("Cannot open output for " + uri);
        }
        try {
            // A false result from compress throws here, whereas the library's writeBitmapToUri
            // ignores that result.
            if (!bitmap.compress(format, quality, out)) {
                throw new IllegalStateException("Failed to compress bitmap to " + uri);
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    /** Bounding box of the points, clamped to the image; a fixed 1:1 window is kept square. */
    private static Rect rectFromPoints(float[] points, int imageWidth, int imageHeight, boolean fixAspectRatio,
                                       int aspectRatioX, int aspectRatioY) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        Rect rect = new Rect(
                Math.round(Math.max(0, left)),
                Math.round(Math.max(0, top)),
                Math.round(Math.min(imageWidth, right)),
                Math.round(Math.min(imageHeight, bottom)));
        if (fixAspectRatio && aspectRatioX == aspectRatioY && rect.width() != rect.height()) {
            // Rounding can make a square window a pixel off; trim the longer side (as the library
            // does; other ratios are left alone, since the rect may be rotated against the window).
            if (rect.height() > rect.width()) {
                rect.bottom -= rect.height() - rect.width();
            } else {
                rect.right -= rect.width() - rect.height();
            }
        }
        if (rect.width() <= 0 || rect.height() <= 0) {
            throw new IllegalArgumentException("Crop window outside the image: " + rect);
        }
        return rect;
    }

    private static float distance(float[] p, int a, int b) {
        float dx = p[b] - p[a];
        float dy = p[b + 1] - p[a + 1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Smallest power of 2 that brings width x height within reqWidth x reqHeight. */
    private static int sampleSizeFor(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        // This loop halves until both sides fit, so the decoded image can end up smaller than
        // requested; the library doubles only while both halved sides stay above the request. For
        // 4000x3000 with a 1000x1000 request, this loop goes 1, 2, 4 and gives 1000x750, while the
        // library stops at 2 and gives 2000x1500.
        while (height / sampleSize > reqHeight || width / sampleSize > reqWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static BitmapFactory.Options decodeBounds(ContentResolver resolver, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(resolver, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read image bounds of " + uri + ": " + e.getMessage(), e);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new RuntimeException("Failed to decode image bounds of " + uri);
        }
        return options;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = open(resolver, uri)) {
            // The image is decoded once, so an OutOfMemoryError propagates, whereas the library's
            // decoder doubles inSampleSize and tries again.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load image " + uri + ": " + e.getMessage(), e);
        }
        if (bitmap == null) {
            throw new RuntimeException("Failed to decode image " + uri);
        }
        return bitmap;
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("No content at " + uri);
        }
        return in;
    }
}
