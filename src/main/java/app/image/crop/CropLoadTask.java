package app.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Async task to decode a bitmap from a URI and apply the rotation stored in its EXIF data.
 */
public final class CropLoadTask extends AsyncTask<Void, Void, CropLoadTask._LoadResult> {

    // region: Fields and Consts

    /** the reference of the crop view to set the cropped async cropped image to */
    public final WeakReference<CropImageView> cropImageViewReference;

    /** The URI of the image to crop. */
    public final Uri uri;

    /** The Android context used to load the bitmap of the URI */
    public final Context context;

    /** the maximum width to load the image to */
    public final int maxWidth;

    /** the maximum height to load the image to */
    public final int maxHeight;

    // endregion

    public CropLoadTask(CropImageView cropImageView, Uri uri) {
        this.uri = uri;
        this.cropImageViewReference = new WeakReference<CropImageView>(cropImageView);
        this.context = cropImageView.getContext();
        DisplayMetrics metrics = cropImageView.getResources().getDisplayMetrics();
        // Dense screens load at their size in dp: at density 2.0 a 1080x1920 screen gives at most
        // 540x960. At density 1 or less the full pixel size is used.
        double density = metrics.density > 1 ? 1 / metrics.density : 1;
        this.maxWidth = (int) (metrics.widthPixels * density);
        this.maxHeight = (int) (metrics.heightPixels * density);
    }

    /** load image in background. */
    @Override
    public _LoadResult doInBackground(Void... params) {
        try {
            if (!isCancelled()) {

                BitmapUtils.SampledBitmap decodeResult =
                        BitmapUtils.decodeSampledBitmap(this.context, this.uri, this.maxWidth, this.maxHeight);

                // Cancellation is checked again after the decode, which can take long, so a
                // cancelled load stops before the EXIF data is read.
                if (!isCancelled()) {

                    Bitmap bitmap = decodeResult.bitmap;

                    // read the EXIF data; unreadable metadata leaves the image unrotated
                    ExifInterface ei = null;
                    try {
                        // The stream is opened separately from the decode. Any failure, including
                        // failure to close, leaves ei null and the image unrotated.
                        InputStream stream = this.context.getContentResolver().openInputStream(this.uri);
                        if (stream != null) {
                            ei = new ExifInterface(stream);
                            try {
                                stream.close();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    int orientation = 0;
                    if (ei != null) {
                        // Only the three plain rotations give an angle; flips, other values and a
                        // missing tag all give 0.
                        switch (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL)) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                orientation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                orientation = 270;
                                break;
                        }
                    }

                    // The EXIF angle travels with the bitmap and is returned as rotation.
                    BitmapUtils.RotatedBitmap orientResult = new BitmapUtils.RotatedBitmap(bitmap, orientation);

                    return new _LoadResult(this.uri, orientResult.bitmap, decodeResult.sampleSize,
                            orientResult.degrees);
                }
            }
            return null;
        } catch (Exception e) {
            // The error result keeps the uri and has no bitmap, so nothing needs recycling later.
            return new _LoadResult(this.uri, e);
        }
    }

    /** Once complete, see if ImageView is still around and set bitmap. */
    @Override
    public void onPostExecute(_LoadResult result) {
        // A null result means the load was cancelled in doInBackground.
        if (result != null) {
            boolean completeCalled = false;
            if (!isCancelled()) {
                CropImageView cropImageView = this.cropImageViewReference.get();
                if (cropImageView != null) {
                    cropImageView.mBitmapLoadingWorkerTask = null;
                    cropImageView.setProgressBarVisibility();
                    // On error the view receives no bitmap, but the listener is still notified
                    // below.
                    if (result.error == null) {
                        cropImageView.mInitialDegreesRotated = result.rotation;
                        cropImageView.setBitmap(result.bitmap, 0, result.uri, result.sampleSize, result.rotation);
                    }
                    CropImageView.OnSetImageUriCompleteListener listener = cropImageView.mOnSetImageUriCompleteListener;
                    if (listener != null) {
                        Exception error = result.error;
                        CropImageActivity activity = (CropImageActivity) listener;
                        if (error == null) {
                            Rect rect = activity.mOptions.initialCropWindowRectangle;
                            if (rect != null) {
                                activity.mCropImageView.setCropRect(rect);
                            }
                            int rotation = activity.mOptions.initialRotation;
                            // A negative value skips this call, leaving the rotation as loaded.
                            if (rotation > -1) {
                                activity.mCropImageView.setRotatedDegrees(rotation);
                            }
                        } else {
                            // Load errors are reported with a null uri and sample size 1.
                            activity.setResult(null, error, 1);
                        }
                    }
                    // This is set even for an error result, because the view has already handled
                    // it.
                    completeCalled = true;
                }
            }
            // Reached only when the task was cancelled or the view was collected; in either case
            // nothing else holds the bitmap.
            if (!completeCalled && result.bitmap != null) {
                // fast release of unused bitmap
                result.bitmap.recycle();
            }
        }
    }

    /**
     * The result of {@link CropLoadTask} async loading.
     */
    public static final class _LoadResult {

        /** The Android URI that this bitmap was loaded from.  */
        public final Uri uri;

        /** The loaded bitmap  */
        public final Bitmap bitmap;

        /** The sample size used when decoding the image  */
        public final int sampleSize;

        /** The degrees the image was rotated after loading  */
        public final int rotation;

        /** The error that occurred during async bitmap loading.  */
        public final Exception error;

        public _LoadResult(Uri uri, Bitmap bitmap, int sampleSize, int rotation) {
            this.uri = uri;
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
            this.rotation = rotation;
            this.error = null;
        }

        /**
         * Unlike CropTask's error result, sampleSize here is 0, and rotation is also 0.
         */
        public _LoadResult(Uri uri, Exception error) {
            this.uri = uri;
            this.bitmap = null;
            this.sampleSize = 0;
            this.rotation = 0;
            this.error = error;
        }
    }
}
