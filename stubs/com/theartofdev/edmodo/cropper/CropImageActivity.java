// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity (library
// com.theartofdev.edmodo:android-image-cropper, not served by any registry): the crop screen the
// app starts from com/milalia/eptt/android/fragment/MessageComposeFragment.kt with request code
// 203 and the extras "CROP_IMAGE_EXTRA_BUNDLE" { "CROP_IMAGE_EXTRA_SOURCE": image Uri,
// "CROP_IMAGE_EXTRA_OPTIONS": CropImageOptions }. It shows the image in a CropImageView (built in
// code; the library's layout and resources are not here) with a "Crop" menu item; cropping saves
// a JPEG in the cache directory and returns RESULT_OK with a CropImage.ActivityResult in
// "CROP_IMAGE_EXTRA_RESULT", or result code 204 with the error; back returns RESULT_CANCELED.
// Fields mCropImageView and mOptions and setResult(Uri, Exception, int) are used by the tree's
// app/image/crop/CropLoadTask and CropTask (as t, v and O there; see the report for the renames).
// A plain android.app.Activity (the library uses AppCompatActivity, which is not on the build's
// class path).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Shows the picked image in a CropImageView and finishes with a cropped JPEG, an error or a
 * cancel; it offers fewer actions than the library's crop screen.
 */
public class CropImageActivity extends Activity
        implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private static final String EXTRA_BUNDLE = "CROP_IMAGE_EXTRA_BUNDLE";
    private static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    private static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    private static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    /** Result code when cropping failed. */
    private static final int RESULT_ERROR = 204;
    private static final int MENU_CROP = 1;

    /** The crop view. */
    public CropImageView mCropImageView;

    /** The options the screen was started with. */
    public CropImageOptions mOptions;

    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (bundle != null) {
            bundle.setClassLoader(CropImageOptions.class.getClassLoader());
            mCropImageUri = bundle.getParcelable(EXTRA_SOURCE);
            mOptions = bundle.getParcelable(EXTRA_OPTIONS);
        }
        if (mOptions == null) {
            mOptions = new CropImageOptions();
        }

        mCropImageView = new CropImageView(this);
        mCropImageView.setOptions(mOptions);
        mCropImageView.mOnSetImageUriCompleteListener = this;
        mCropImageView.mOnCropImageCompleteListener = this;
        setContentView(mCropImageView);

        if (!TextUtils.isEmpty(mOptions.activityTitle)) {
            setTitle(mOptions.activityTitle);
        }

        if (savedInstanceState == null) {
            // With no source uri this finishes with an error result, whereas the library's screen
            // opens an image picker instead.
            if (mCropImageUri == null) {
                setResult(null, new IllegalArgumentException("No image to crop"), 1);
                return;
            }
            mCropImageView.setImageUriAsync(mCropImageUri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a crop item is added; the library's menu also has rotate and flip items.
        MenuItem crop = menu.add(Menu.NONE, MENU_CROP, Menu.NONE, "Crop");
        if (mOptions.cropMenuCropButtonIcon != 0) {
            crop.setIcon(mOptions.cropMenuCropButtonIcon);
        }
        crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CROP) {
            cropImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResultCancel();
    }

    /** Crops to a new JPEG in the cache directory; the result comes back in setResult. */
    private void cropImage() {
        Uri outputUri;
        try {
            outputUri = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        } catch (IOException e) {
            setResult(null, e, 1);
            return;
        }
        // Always a JPEG at quality 90 with no requested size, since these options carry no output
        // settings.
        if (!mCropImageView.startCropWorkerTask(0, 0, 0, outputUri, Bitmap.CompressFormat.JPEG, 90)) {
            setResult(null, new IllegalStateException("No image loaded"), 1);
        }
    }

    /** Finishes with the cropped image's uri (RESULT_OK), or with the error (204). */
    public void setResult(Uri uri, Exception error, int sampleSize) {
        int resultCode = error == null ? RESULT_OK : RESULT_ERROR;
        Intent data = new Intent();
        data.putExtras(getIntent());
        data.putExtra(EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        setResult(resultCode, data);
        finish();
    }

    private void setResultCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
