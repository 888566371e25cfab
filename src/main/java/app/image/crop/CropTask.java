package app.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;

/**
 * Async task to process image crop by given points and save to storage if
 * required.<br>
 */
public final class CropTask extends AsyncTask<Void, Void, CropTask.CropResult> {

    // region: Fields and Consts

    /** the reference of the crop view to process */
    public final WeakReference<CropImageView> cropImageViewReference;

    /** The Android context used to load the bitmap */
    public final Context context;

    /** Bitmap to crop  */
    public final Bitmap bitmap;

    /** The URI of the image to crop. */
    public final Uri uri;

    /** the points of interest in the bitmap to crop by */
    public final float[] cropPoints;

    /** The degrees the image was rotated  */
    public final int degreesRotated;

    /** the original width of the bitmap to crop (for image loaded from URI) */
    public final int orgWidth;

    /** the original height of the bitmap to crop (for image loaded from URI) */
    public final int orgHeight;

    /** is there a fixed aspect ratio for the crop rectangle */
    public final boolean fixAspectRatio;

    /** the X aspect ratio to use */
    public final int aspectRatioX;

    /** the Y aspect ratio to use */
    public final int aspectRatioY;

    /** required width of the cropping image after crop */
    public final int reqWidth;

    /** required height of the cropping image after crop */
    public final int reqHeight;

    /** option to flip the bitmap horizontally */
    public final boolean flipHorizontally;

    /** option to flip the bitmap vertically */
    public final boolean flipVertically;

    /** passed on to the resize step together with the required size */
    public final int sampleSize;

    /** optional uri to save the cropped image to */
    public final Uri saveUri;

    /** the compression format to use when writing the image */
    public final Bitmap.CompressFormat saveCompressFormat;

    /** the quality to use when writing the image */
    public final int saveCompressQuality;

    // endregion

    public CropTask(CropImageView cropImageView, Bitmap bitmap, float[] cropPoints, int degreesRotated,
             boolean fixAspectRatio, int aspectRatioX, int aspectRatioY, int reqWidth,
             int reqHeight, boolean flipHorizontally, boolean flipVertically, int sampleSize,
             Uri saveUri,
             Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality) {
        // The view is held weakly so that a running task does not keep it alive; the context is
        // taken now, while the view is known to exist.
        this.cropImageViewReference = new WeakReference<CropImageView>(cropImageView);
        this.context = cropImageView.getContext();
        this.bitmap = bitmap;
        this.cropPoints = cropPoints;
        // Bitmap source: uri stays null so doInBackground takes the loaded-bitmap branch, and
        // orgWidth and orgHeight are set to 0 because that branch does not use them.
        this.uri = null;
        this.degreesRotated = degreesRotated;
        this.fixAspectRatio = fixAspectRatio;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.flipHorizontally = flipHorizontally;
        this.flipVertically = flipVertically;
        this.sampleSize = sampleSize;
        this.saveUri = saveUri;
        this.saveCompressFormat = saveCompressFormat;
        this.saveCompressQuality = saveCompressQuality;
        this.orgWidth = 0;
        this.orgHeight = 0;
    }

    public CropTask(CropImageView cropImageView, Uri uri, float[] cropPoints, int degreesRotated,
             int orgWidth, int orgHeight, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY,
             int reqWidth, int reqHeight, boolean flipHorizontally, boolean flipVertically, int sampleSize,
             Uri saveUri,
             Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality) {
        this.cropImageViewReference = new WeakReference<CropImageView>(cropImageView);
        this.context = cropImageView.getContext();
        this.uri = uri;
        this.cropPoints = cropPoints;
        this.degreesRotated = degreesRotated;
        this.fixAspectRatio = fixAspectRatio;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.orgWidth = orgWidth;
        this.orgHeight = orgHeight;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.flipHorizontally = flipHorizontally;
        this.flipVertically = flipVertically;
        this.sampleSize = sampleSize;
        this.saveUri = saveUri;
        this.saveCompressFormat = saveCompressFormat;
        this.saveCompressQuality = saveCompressQuality;
        // URI source: bitmap stays null. The uri branch is checked first in any case.
        this.bitmap = null;
    }

    /**
     * Crop image in background.
     */
    @Override
    public CropResult doInBackground(Void... params) {
        try {
            // A task cancelled before it starts returns null, which onPostExecute ignores.
            if (!isCancelled()) {

                BitmapUtils.SampledBitmap result;
                if (this.uri != null) {
                    result = BitmapUtils.cropBitmap(this.context, this.uri, this.cropPoints, this.degreesRotated, this.orgWidth, this.orgHeight,
                            this.fixAspectRatio, this.aspectRatioX, this.aspectRatioY, this.reqWidth, this.reqHeight,
                            this.flipHorizontally, this.flipVertically);
                } else if (this.bitmap != null) {
                    result = BitmapUtils.cropLoadedBitmap(this.bitmap, this.cropPoints, this.degreesRotated, this.fixAspectRatio,
                            this.aspectRatioX, this.aspectRatioY, this.flipHorizontally, this.flipVertically);
                } else {
                    // With neither a uri nor a bitmap, the result carries a null bitmap and sample
                    // size 1.
                    return new CropResult((Bitmap) null, 1);
                }

                // Both branches end here, so reqWidth, reqHeight and sampleSize apply to the
                // loaded-bitmap crop as well, even though cropLoadedBitmap never sees them.
                Bitmap bitmap =
                        BitmapUtils.resizeBitmap(result.bitmap, this.reqWidth, this.reqHeight, this.sampleSize);

                if (this.saveUri == null) {
                    // The reported sample size comes from the crop step, not from the sampleSize
                    // field.
                    return new CropResult(bitmap, result.sampleSize);
                } else {
                    // Once written, the bitmap is recycled and only saveUri is returned, so no
                    // caller receives the recycled bitmap.
                    BitmapUtils.writeBitmapToUri(this.context, bitmap, this.saveUri, this.saveCompressFormat, this.saveCompressQuality);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return new CropResult(this.saveUri, result.sampleSize);
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure while cropping or writing becomes an error result with no bitmap and
            // sample size 1.
            return new CropResult(e, this.saveUri != null);
        }
    }

    /**
     * Once complete, see if ImageView is still around and set bitmap.
     */
    @Override
    public void onPostExecute(CropResult result) {
        // A null result means the task was cancelled in doInBackground, so there is nothing to
        // deliver or release.
        if (result != null) {
            boolean completeCalled = false;
            if (!isCancelled()) {
                CropImageView cropImageView = this.cropImageViewReference.get();
                if (cropImageView != null) {
                    completeCalled = true;
                    cropImageView.mBitmapCroppingWorkerTask = null;
                    cropImageView.setProgressBarVisibility();
                    CropImageView.OnCropImageCompleteListener listener = cropImageView.mOnCropImageCompleteListener;
                    if (listener != null) {
                        Uri uri = result.uri;
                        Exception error = result.error;
                        cropImageView.getCropPoints();
                        cropImageView.getCropRect();
                        cropImageView.getWholeImageRect();
                        cropImageView.getRotatedDegrees();
                        int sampleSize = result.sampleSize;
                        ((CropImageActivity) listener).setResult(uri, error, sampleSize);
                    }
                }
            }
            // Covers cancellation and a view that was already collected. Once the view was
            // reached, the bitmap is left alone even if no listener took it.
            if (!completeCalled && result.bitmap != null) {
                // fast release of unused bitmap
                result.bitmap.recycle();
            }
        }
    }

    /** Holds the result of the image cropped by {@link CropTask}. */
    public static final class CropResult {

        /** The cropped bitmap  */
        public final Bitmap bitmap;

        /** The saved cropped bitmap uri  */
        public final Uri uri;

        /** The error that occurred during async bitmap crop  */
        public final Exception error;

        /** The bitmap sample size used to crop the bitmap from original  */
        public final int sampleSize;

        /**
         * Bitmap result: uri and error stay null.
         */
        public CropResult(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.uri = null;
            this.error = null;
            this.sampleSize = sampleSize;
        }

        /**
         * Saved result: the bitmap has already been recycled, so only the uri is kept.
         */
        public CropResult(Uri uri, int sampleSize) {
            this.bitmap = null;
            this.uri = uri;
            this.error = null;
            this.sampleSize = sampleSize;
        }

        /**
         * Error result: sampleSize is fixed at 1, and isSave does not change any field.
         */
        public CropResult(Exception error, boolean isSave) {
            this.bitmap = null;
            this.uri = null;
            this.error = error;
            this.sampleSize = 1;
        }
    }
}
