// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImage (library
// com.theartofdev.edmodo:android-image-cropper, not served by any registry). Only what the app
// uses: the result CropImageActivity returns in the "CROP_IMAGE_EXTRA_RESULT" extra, read by
// com/milalia/eptt/android/fragment/MessageComposeFragment.kt (result.uri, result.error).
package com.theartofdev.edmodo.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps the crop outcome for an Intent; ActivityResult here holds only the saved uri and error,
 * while the library's also holds the source uri, crop points, crop rectangle and rotation.
 */
public final class CropImage {

    private CropImage() {
    }

    /** The crop screen's result: the saved cropped image, or the error that stopped it. */
    public static final class ActivityResult implements Parcelable {

        private final Uri uri;
        private final Exception error;

        public ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** Where the cropped image was saved; null on error. */
        public Uri getUri() {
            return uri;
        }

        /** Why cropping failed; null on success. */
        public Exception getError() {
            return error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                return new ActivityResult(uri, error);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
