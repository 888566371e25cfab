// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageOptions (library
// com.theartofdev.edmodo:android-image-cropper, not served by any registry): the crop screen's
// options, passed to CropImageActivity as a Parcelable. Only the fields the app sets
// (MessageComposeFragment.kt) and the two the tree's CropLoadTask reads through the activity
// (initialCropWindowRectangle, initialRotation), with the library's defaults, and validate().
package com.theartofdev.edmodo.cropper;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Carries the crop screen's options across a Parcel with the library's default values, but only
 * nine of its fields; the library's output format, quality, requested size and many display
 * options are absent.
 */
public class CropImageOptions implements Parcelable {

    /** When to show the rule-of-thirds guidelines in the crop window. */
    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

    /** Shape of the crop window. */
    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;

    /** Whether the crop window keeps aspectRatioX : aspectRatioY. */
    public boolean fixAspectRatio = false;

    public int aspectRatioX = 1;

    public int aspectRatioY = 1;

    /** Title of the crop screen. */
    public CharSequence activityTitle = "";

    /** Drawable resource of the crop menu item's icon; 0: text only. */
    public int cropMenuCropButtonIcon = 0;

    /** Crop window to start with, in the image's pixels; null: the default window. */
    public Rect initialCropWindowRectangle = null;

    /** Rotation (degrees) to start with; -1: keep the image's own (EXIF) rotation. */
    public int initialRotation = -1;

    public CropImageOptions() {
    }

    protected CropImageOptions(Parcel in) {
        // Enums travel as ordinals, so reading needs the same enum order on both sides; this
        // parcel layout is this class's own, not the library's.
        guidelines = CropImageView.Guidelines.values()[in.readInt()];
        cropShape = CropImageView.CropShape.values()[in.readInt()];
        fixAspectRatio = in.readByte() != 0;
        aspectRatioX = in.readInt();
        aspectRatioY = in.readInt();
        activityTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        cropMenuCropButtonIcon = in.readInt();
        initialCropWindowRectangle = in.readParcelable(Rect.class.getClassLoader());
        initialRotation = in.readInt();
    }

    /** Throws IllegalArgumentException for values the crop screen cannot use. */
    public void validate() {
        if (guidelines == null || cropShape == null) {
            throw new IllegalArgumentException("guidelines and cropShape must be set");
        }
        if (aspectRatioX <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        if (aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        if (initialRotation < -1 || initialRotation > 360) {
            throw new IllegalArgumentException("Cannot set initial rotation outside -1..360.");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guidelines.ordinal());
        dest.writeInt(cropShape.ordinal());
        dest.writeByte((byte) (fixAspectRatio ? 1 : 0));
        dest.writeInt(aspectRatioX);
        dest.writeInt(aspectRatioY);
        TextUtils.writeToParcel(activityTitle, dest, flags);
        dest.writeInt(cropMenuCropButtonIcon);
        dest.writeParcelable(initialCropWindowRectangle, flags);
        dest.writeInt(initialRotation);
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
