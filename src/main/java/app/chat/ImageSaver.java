/*
 * Produces a storage location for a JPEG picture and, in saveImage, writes a bitmap there,
 * choosing the route by Android version. On API 29 and later both methods insert a row into the
 * shared MediaStore images collection under Pictures/<app name>/ and return its content Uri. Below
 * 29 they use a file in the app's own external Pictures directory and return a FileProvider Uri
 * whose authority is the package name plus ".fileprovider". createImageUri only reserves the
 * location, while saveImage also compresses the bitmap into it at quality 100. Both return null
 * when no location can be obtained.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.milalia.eptt.jcommon.Debugger;
import com.britetia.csmlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ImageSaver {
    @Nullable
    public static final Uri createImageUri(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Build.VERSION.SDK_INT >= 29) {
            // This is the primary external volume's image collection. Together with relative_path,
            // the row lands in the shared folder Pictures/<app name>/.
            Uri uri = MediaStore.Images.Media.getContentUri("external_primary");
            String str = Environment.DIRECTORY_PICTURES;
            String appName = context.getString(R.string.app_name);
            File folder = new File(str, appName);
            ContentValues contentValues = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between calls. The name has one-second resolution, so two calls within the same
            // second produce the same display name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append("IMG_");
            Calendar instance = Calendar.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
            nameBuilder.append(sdf.format(instance.getTime()));
            nameBuilder.append(".jpg");
            String fileName = nameBuilder.toString();
            contentValues.put("_display_name", fileName);
            contentValues.put("mime_type", "image/jpeg");
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(folder);
            pathBuilder.append(File.separator);
            contentValues.put("relative_path", pathBuilder.toString());
            // insert returns null when the provider does not create the row, and that null is
            // handed straight back to the caller. Nothing is written into the new entry here.
            Uri contentUri = contentResolver.insert(uri, contentValues);
            contentValues.clear();
            return contentUri;
        }
        // Below API 29 the file is only named here, not created. FileProvider.getUriForFile throws
        // if the app declares no provider with this authority that covers the directory.
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri imageUri = null;
        if (externalFilesDir != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append("IMG_");
            Calendar instance = Calendar.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
            nameBuilder.append(sdf.format(instance.getTime()));
            nameBuilder.append(".jpg");
            String fileName = nameBuilder.toString();
            File file = new File(externalFilesDir, fileName);
            imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return imageUri;
    }

    @Nullable
    public static final Uri saveImage(@NotNull Context context, @NotNull Bitmap bitmap) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            if (Build.VERSION.SDK_INT >= 29) {
                Uri uri = MediaStore.Images.Media.getContentUri("external_primary");
                String str = Environment.DIRECTORY_PICTURES;
                String appName = context.getString(R.string.app_name);
                File folder = new File(str, appName);
                Debugger.i("ImOp", " saving a Q image ...");
                ContentValues contentValues = new ContentValues();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                StringBuilder nameBuilder = new StringBuilder();
                nameBuilder.append("IMG_");
                Calendar instance = Calendar.getInstance();
                Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
                nameBuilder.append(sdf.format(instance.getTime()));
                nameBuilder.append(".jpg");
                String fileName = nameBuilder.toString();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", "image/jpeg");
                contentValues.put("_size", Integer.valueOf(bitmap.getByteCount()));
                contentValues.put("width", Integer.valueOf(bitmap.getWidth()));
                contentValues.put("height", Integer.valueOf(bitmap.getHeight()));
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(folder);
                pathBuilder.append(File.separator);
                contentValues.put("relative_path", pathBuilder.toString());
                // While is_pending is 1, other apps do not see the entry as its bytes are written.
                // The flag is cleared only after the stream has closed.
                contentValues.put("is_pending", 1);
                Uri contentUri = context.getContentResolver().insert(uri, contentValues);
                if (contentUri != null) {
                    ContentResolver resolver = context.getContentResolver();
                    OutputStream os = resolver.openOutputStream(contentUri, "w");
                    try {
                        // If compression throws, closeFinally closes the stream while keeping the
                        // original exception, which is then rethrown. The row stays in place with
                        // is_pending still 1.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } catch (Throwable throwable) {
                        kotlin.io.CloseableKt.closeFinally(os, throwable);
                        throw throwable;
                    }
                    // The stream is closed on the success path before the pending flag is cleared,
                    // so the entry becomes visible only once the data is complete.
                    kotlin.io.CloseableKt.closeFinally(os, null);
                    contentValues.clear();
                    contentValues.put("is_pending", 0);
                    context.getContentResolver().update(contentUri, contentValues, null, null);
                }
                return contentUri;
            }
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (externalFilesDir != null) {
                // mkdirs creates the directory if it is missing, and its result is not checked. If
                // the directory is still absent, the failure surfaces as an exception from
                // FileOutputStream.
                externalFilesDir.mkdirs();
                Debugger.i("ImOp", "saving image in device " );
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                StringBuilder nameBuilder = new StringBuilder();
                nameBuilder.append("IMG_");
                Calendar instance = Calendar.getInstance();
                Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
                nameBuilder.append(sdf.format(instance.getTime()));
                nameBuilder.append(".jpg");
                String fileName = nameBuilder.toString();
                File file = new File(externalFilesDir, fileName);
                FileOutputStream os = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } catch (Throwable throwable) {
                    kotlin.io.CloseableKt.closeFinally(os, throwable);
                    throw throwable;
                }
                kotlin.io.CloseableKt.closeFinally(os, null);
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                Debugger.i("ImOp", " uri for saved file is " + uri + ' ');
                // Asks the media scanner to index the new file. The null callback means this
                // method does not wait for the scan to finish.
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
                return uri;
            }
            Debugger.i("ImOp", "directory is null");
            return null;
        } catch (Throwable throwable) {
            // sneakyThrow always throws, so this throw is never reached. It lets the catch block
            // end without a return while checked exceptions such as IOException escape undeclared.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Because T is erased, the cast checks nothing, and the same throwable object is thrown
        // unchanged.
        throw (T) throwable;
    }
}
