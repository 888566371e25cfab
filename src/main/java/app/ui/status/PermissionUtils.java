/*
 * Wraps runtime permission handling for fragments: a write-storage check, a reading of the first
 * entry of a permission result array, and a request that is skipped when the permission is already
 * granted.
 */
package app.ui.status;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class PermissionUtils {
    public static final String[] STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    public static final boolean hasWriteStoragePermission(Fragment hasWriteStoragePermission) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hasWriteStoragePermission, "$this$hasWriteStoragePermission");
        // requireContext throws if the fragment is not attached; 0 is
        // PackageManager.PERMISSION_GRANTED.
        return androidx.core.content.ContextCompat.checkSelfPermission(hasWriteStoragePermission.requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    public static final boolean isPermissionGranted(int[] isPermissionGranted) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(isPermissionGranted, "$this$isPermissionGranted");
        // An empty array, which Android delivers when a request is cancelled, counts as denied;
        // only the first entry is checked, so a multi-permission result reflects just the first
        // permission.
        return (isPermissionGranted.length > 0) && isPermissionGranted[0] == 0;
    }

    public static final void requestPermission(Fragment requestPermission, String permission, int i) {
        Context Y0 = requestPermission.getContext();
        boolean z2 = true;
        // This uses getContext rather than requireContext, so a fragment with no context counts as
        // not granted and goes on to request; i is the request code that comes back in the
        // permission result callback.
        if (Y0 == null || androidx.core.content.ContextCompat.checkSelfPermission(Y0, permission) != 0) {
            z2 = false;
        }
        if (z2) {
            return;
        }
        requestPermission.requestPermissions(new String[]{permission}, i);
    }
}
