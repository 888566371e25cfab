// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView (library
// com.theartofdev.edmodo:android-image-cropper, not served by any registry): a view showing an
// image with a crop window the user can move and resize. Loading and cropping run in the tree's
// copies of the library's worker tasks, app/image/crop/CropLoadTask and CropTask, which set the
// fields below and call setBitmap / setProgressBarVisibility when done (the library's
// onSetImageUriAsyncComplete / onImageCroppingAsyncComplete, inlined there).
// Members: those the app and those tasks use, under the library's names (the tree's copies use
// minified names; see the report for the renames), plus what CropImageActivity needs.
// Simplified against the library: no zoom, no flip from the UI, and setRotatedDegrees resets the
// crop window instead of rotating it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import app.image.crop.CropLoadTask;
import app.image.crop.CropTask;

/**
 * Shows a bitmap, rotated and fitted to the view, under a crop window moved by hand and mapped
 * back to original-image pixels for the crop tasks. Unlike the library's view it has only a
 * Context constructor, so it cannot be inflated from XML, and options arrive through setOptions
 * instead of being read from the activity's intent.
 */
public class CropImageView extends FrameLayout {

    /** When the rule-of-thirds guidelines are drawn. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** Shape of the crop window (the crop itself is always the window's rectangle). */
    public enum CropShape { RECTANGLE, OVAL }

    /**
     * Listener told when an image set by URI has loaded. CropImageActivity is the one listener;
     * the tree's CropLoadTask calls the activity directly, so the interface has no method here.
     */
    public interface OnSetImageUriCompleteListener {
    }

    /**
     * Listener told when a crop has finished. CropImageActivity is the one listener; the tree's
     * CropTask calls the activity directly, so the interface has no method here.
     */
    public interface OnCropImageCompleteListener {
    }

    /** The running image load, if any (cleared by CropLoadTask when done). */
    public WeakReference<CropLoadTask> mBitmapLoadingWorkerTask;

    /** The running crop, if any (cleared by CropTask when done). */
    public WeakReference<CropTask> mBitmapCroppingWorkerTask;

    /** The rotation the image was loaded with (its EXIF rotation). */
    public int mInitialDegreesRotated;

    public OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;

    public OnCropImageCompleteListener mOnCropImageCompleteListener;

    private final ProgressBar mProgressBar;
    private final float density;

    private Bitmap mBitmap;
    private Uri mLoadedImageUri;
    private int mLoadedSampleSize = 1;
    private int mDegreesRotated;

    private Guidelines mGuidelines = Guidelines.ON_TOUCH;
    private CropShape mCropShape = CropShape.RECTANGLE;
    private boolean mFixAspectRatio;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;

    /** Bitmap pixels to view pixels, and back. */
    private final Matrix mImageMatrix = new Matrix();
    private final Matrix mImageInverse = new Matrix();
    /** Where the (rotated) image lies in the view. */
    private final RectF mImageRect = new RectF();
    /** The crop window, in view pixels. */
    private final RectF mWindow = new RectF();

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint();

    // touch state
    private static final int NONE = -1, MOVE = 4;
    private int mTouchTarget = NONE;  // 0..3: corner index (left-top, right-top, right-bottom, left-bottom)
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(INVISIBLE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBackgroundPaint.setColor(Color.argb(119, 0, 0, 0));
        mBorderPaint.setColor(Color.argb(170, 255, 255, 255));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3 * density);
        mGuidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(density);
    }

    // -------------------------------------------------------------------------------------------
    // Used by CropLoadTask / CropTask

    /** Shows the progress bar while an image loads (and none is shown yet) or a crop runs. */
    public void setProgressBarVisibility() {
        // The library also keeps the bar hidden when its showProgressBar option is off; that
        // option is absent here.
        boolean visible = (mBitmap == null && mBitmapLoadingWorkerTask != null)
                || mBitmapCroppingWorkerTask != null;
        mProgressBar.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Shows a loaded image. bitmap is not rotated; degreesRotated is applied when drawing and
     * cropping. loadSampleSize is how far the bitmap was sampled down from the image at imageUri.
     */
    public void setBitmap(Bitmap bitmap, int imageResource, Uri imageUri, int loadSampleSize, int degreesRotated) {
        // imageResource is ignored: only a bitmap loaded from a uri is recycled, where the library
        // also recycles one loaded from a resource.
        if (mBitmap != bitmap) {
            if (mBitmap != null && mLoadedImageUri != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();  // the view owns bitmaps it loaded itself
            }
            mBitmap = bitmap;
        }
        mLoadedImageUri = imageUri;
        mLoadedSampleSize = Math.max(1, loadSampleSize);
        mDegreesRotated = normalize(degreesRotated);
        layoutImage(true);
        setProgressBarVisibility();
        invalidate();
    }

    /**
     * The crop window's corners in the original image's pixels: left-top, right-top,
     * right-bottom, left-bottom as seen on screen (x, y pairs).
     */
    public float[] getCropPoints() {
        float[] points = {
                mWindow.left, mWindow.top,
                mWindow.right, mWindow.top,
                mWindow.right, mWindow.bottom,
                mWindow.left, mWindow.bottom
        };
        mImageInverse.mapPoints(points);
        for (int i = 0; i < points.length; i++) {
            points[i] *= mLoadedSampleSize;
        }
        return points;
    }

    /** The crop window's bounds in the original image's pixels; null without an image. */
    public Rect getCropRect() {
        if (mBitmap == null) {
            return null;
        }
        float[] p = getCropPoints();
        int w = mBitmap.getWidth() * mLoadedSampleSize;
        int h = mBitmap.getHeight() * mLoadedSampleSize;
        float left = Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]));
        float right = Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
        float top = Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7]));
        float bottom = Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]));
        return new Rect(Math.max(0, Math.round(left)), Math.max(0, Math.round(top)),
                Math.min(w, Math.round(right)), Math.min(h, Math.round(bottom)));
    }

    /** The whole image in its original pixels; null without an image. */
    public Rect getWholeImageRect() {
        if (mBitmap == null) {
            return null;
        }
        return new Rect(0, 0, mBitmap.getWidth() * mLoadedSampleSize, mBitmap.getHeight() * mLoadedSampleSize);
    }

    /** The rotation (degrees, 0..359) the image is shown and cropped with. */
    public int getRotatedDegrees() {
        return mDegreesRotated;
    }

    /** Sets the crop window to rect, given in the original image's pixels. */
    public void setCropRect(Rect rect) {
        // A null rect leaves the window unchanged here, and so does one outside the image or under
        // the minimum size; the library's setCropRect(null) returns to the default window.
        if (mBitmap == null || rect == null) {
            return;
        }
        float s = 1f / mLoadedSampleSize;
        float[] p = {rect.left * s, rect.top * s, rect.right * s, rect.top * s,
                rect.right * s, rect.bottom * s, rect.left * s, rect.bottom * s};
        mImageMatrix.mapPoints(p);
        RectF r = new RectF(
                Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6])),
                Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7])),
                Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6])),
                Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7])));
        if (!r.intersect(mImageRect) || r.width() < minSize() || r.height() < minSize()) {
            return;
        }
        if (mFixAspectRatio) {
            fitAspect(r, r.centerX(), r.centerY());
        }
        mWindow.set(r);
        invalidate();
    }

    /** Shows and crops the image rotated by degrees; the crop window starts over. */
    public void setRotatedDegrees(int degrees) {
        int d = normalize(degrees);
        if (d != mDegreesRotated) {
            mDegreesRotated = d;
            layoutImage(true);
            invalidate();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Used by CropImageActivity

    void setOptions(CropImageOptions options) {
        mGuidelines = options.guidelines;
        mCropShape = options.cropShape;
        mFixAspectRatio = options.fixAspectRatio;
        mAspectRatioX = options.aspectRatioX;
        mAspectRatioY = options.aspectRatioY;
        layoutImage(true);
        invalidate();
    }

    Uri getImageUri() {
        return mLoadedImageUri;
    }

    /** Starts loading the image at uri in the background (CropLoadTask). */
    void setImageUriAsync(Uri uri) {
        if (uri == null) {
            return;
        }
        CropLoadTask running = mBitmapLoadingWorkerTask != null ? mBitmapLoadingWorkerTask.get() : null;
        if (running != null) {
            running.cancel(true);
        }
        setBitmap(null, 0, null, 1, 0);
        CropLoadTask task = new CropLoadTask(this, uri);
        mBitmapLoadingWorkerTask = new WeakReference<>(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setProgressBarVisibility();
    }

    /**
     * Starts cropping in the background (CropTask). sizeOptions is the ordinal of the library's
     * RequestSizeOptions (0 NONE); saveUri receives the cropped image. Returns false without an
     * image.
     */
    boolean startCropWorkerTask(int reqWidth, int reqHeight, int sizeOptions, Uri saveUri,
                                Bitmap.CompressFormat format, int quality) {
        if (mBitmap == null) {
            return false;
        }
        CropTask running = mBitmapCroppingWorkerTask != null ? mBitmapCroppingWorkerTask.get() : null;
        if (running != null) {
            running.cancel(true);
        }
        CropTask task;
        // This choice ignores sizeOptions; the library also crops from the full image when the
        // request is SAMPLING, even at sample size 1.
        if (mLoadedImageUri != null && mLoadedSampleSize > 1) {
            // The shown bitmap was sampled down: crop from the full image instead.
            task = new CropTask(this, mLoadedImageUri, getCropPoints(), mDegreesRotated,
                    mBitmap.getWidth() * mLoadedSampleSize, mBitmap.getHeight() * mLoadedSampleSize,
                    mFixAspectRatio, mAspectRatioX, mAspectRatioY, reqWidth, reqHeight, false, false,
                    sizeOptions, saveUri, format, quality);
        } else {
            task = new CropTask(this, mBitmap, getCropPoints(), mDegreesRotated, mFixAspectRatio,
                    mAspectRatioX, mAspectRatioY, reqWidth, reqHeight, false, false, sizeOptions,
                    saveUri, format, quality);
        }
        mBitmapCroppingWorkerTask = new WeakReference<>(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setProgressBarVisibility();
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Layout, drawing, touch

    private static int normalize(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    private float minSize() {
        return 42 * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(true);
    }

    /** Fits the rotated image in the view; with resetWindow, puts the default crop window on it. */
    private void layoutImage(boolean resetWindow) {
        mImageMatrix.reset();
        mImageRect.setEmpty();
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            mImageInverse.reset();
            mWindow.setEmpty();
            return;
        }
        float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        mImageMatrix.setRotate(mDegreesRotated, bw / 2f, bh / 2f);
        RectF bounds = new RectF(0, 0, bw, bh);
        mImageMatrix.mapRect(bounds);
        float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
        mImageMatrix.postTranslate(-bounds.left, -bounds.top);
        mImageMatrix.postScale(scale, scale);
        mImageMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f,
                (getHeight() - bounds.height() * scale) / 2f);
        mImageMatrix.invert(mImageInverse);
        mImageRect.set(0, 0, bw, bh);
        mImageMatrix.mapRect(mImageRect);
        if (resetWindow || mWindow.isEmpty()) {
            // The library's default: 10% in from each side, then fitted to the aspect ratio.
            RectF r = new RectF(mImageRect);
            r.inset(mImageRect.width() * 0.1f, mImageRect.height() * 0.1f);
            if (mFixAspectRatio) {
                fitAspect(r, r.centerX(), r.centerY());
            }
            mWindow.set(r);
        }
    }

    /** Shrinks r to the fixed aspect ratio around (cx, cy). */
    private void fitAspect(RectF r, float cx, float cy) {
        float ratio = mAspectRatioX / (float) mAspectRatioY;
        float w = r.width(), h = r.height();
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        r.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled() || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mBitmap, mImageMatrix, mBitmapPaint);
        // dim the image outside the window
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mWindow.top, mBackgroundPaint);
        canvas.drawRect(mImageRect.left, mWindow.bottom, mImageRect.right, mImageRect.bottom, mBackgroundPaint);
        canvas.drawRect(mImageRect.left, mWindow.top, mWindow.left, mWindow.bottom, mBackgroundPaint);
        canvas.drawRect(mWindow.right, mWindow.top, mImageRect.right, mWindow.bottom, mBackgroundPaint);
        if (mGuidelines == Guidelines.ON || (mGuidelines == Guidelines.ON_TOUCH && mTouchTarget != NONE)) {
            float dx = mWindow.width() / 3f, dy = mWindow.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(mWindow.left + dx * i, mWindow.top, mWindow.left + dx * i, mWindow.bottom, mGuidelinePaint);
                canvas.drawLine(mWindow.left, mWindow.top + dy * i, mWindow.right, mWindow.top + dy * i, mGuidelinePaint);
            }
        }
        if (mCropShape == CropShape.OVAL) {
            canvas.drawOval(mWindow, mBorderPaint);
        } else {
            canvas.drawRect(mWindow, mBorderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !isEnabled()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchTarget = hitTarget(x, y);
                mLastX = x;
                mLastY = y;
                if (mTouchTarget != NONE) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTouchTarget == MOVE) {
                    moveWindow(x - mLastX, y - mLastY);
                } else if (mTouchTarget != NONE) {
                    resizeWindow(mTouchTarget, x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return mTouchTarget != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mTouchTarget != NONE;
                mTouchTarget = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return handled;
            default:
                return false;
        }
    }

    /**
     * Only the four corners and the inside can be grabbed; the library's window can also be
     * resized by dragging an edge.
     */
    private int hitTarget(float x, float y) {
        float radius = 24 * density;
        float[][] corners = {
                {mWindow.left, mWindow.top}, {mWindow.right, mWindow.top},
                {mWindow.right, mWindow.bottom}, {mWindow.left, mWindow.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= radius && Math.abs(y - corners[i][1]) <= radius) {
                return i;
            }
        }
        return mWindow.contains(x, y) ? MOVE : NONE;
    }

    private void moveWindow(float dx, float dy) {
        dx = Math.max(mImageRect.left - mWindow.left, Math.min(dx, mImageRect.right - mWindow.right));
        dy = Math.max(mImageRect.top - mWindow.top, Math.min(dy, mImageRect.bottom - mWindow.bottom));
        mWindow.offset(dx, dy);
    }

    /** Drags corner (0..3) to (x, y); the opposite corner stays put. */
    private void resizeWindow(int corner, float x, float y) {
        float ax = (corner == 0 || corner == 3) ? mWindow.right : mWindow.left;   // anchor
        float ay = (corner == 0 || corner == 1) ? mWindow.bottom : mWindow.top;
        x = Math.max(mImageRect.left, Math.min(x, mImageRect.right));
        y = Math.max(mImageRect.top, Math.min(y, mImageRect.bottom));
        float sx = Math.signum(x - ax), sy = Math.signum(y - ay);
        float expectSx = (corner == 0 || corner == 3) ? -1 : 1;
        float expectSy = (corner == 0 || corner == 1) ? -1 : 1;
        float w = sx == expectSx ? Math.abs(x - ax) : 0;
        float h = sy == expectSy ? Math.abs(y - ay) : 0;
        w = Math.max(w, minSize());
        h = Math.max(h, minSize());
        if (mFixAspectRatio) {
            float ratio = mAspectRatioX / (float) mAspectRatioY;
            // follow the larger of the two movements, then keep within the image
            if (w / h > ratio) {
                h = w / ratio;
            } else {
                w = h * ratio;
            }
            float maxW = expectSx < 0 ? ax - mImageRect.left : mImageRect.right - ax;
            float maxH = expectSy < 0 ? ay - mImageRect.top : mImageRect.bottom - ay;
            if (w > maxW) {
                w = maxW;
                h = w / ratio;
            }
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        } else {
            w = Math.min(w, expectSx < 0 ? ax - mImageRect.left : mImageRect.right - ax);
            h = Math.min(h, expectSy < 0 ? ay - mImageRect.top : mImageRect.bottom - ay);
        }
        float left = expectSx < 0 ? ax - w : ax;
        float top = expectSy < 0 ? ay - h : ay;
        mWindow.set(left, top, left + w, top + h);
    }
}
