package app.ui.status;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class PermissionUtils {
    /**
     * Despite the name, this set also includes CAMERA.
     */
    public static final String[] STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    public static final boolean hasWriteStoragePermission(Fragment hasWriteStoragePermission) {
        x0.h.b.g.d(hasWriteStoragePermission, "$this$hasWriteStoragePermission");
        // 0 is PackageManager.PERMISSION_GRANTED.
        return s0.h.c.a_2.a(hasWriteStoragePermission.o2(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    public static final boolean isPermissionGranted(int[] isPermissionGranted) {
        x0.h.b.g.d(isPermissionGranted, "$this$isPermissionGranted");
        // Only the first result counts. An empty array gives false.
        return (isPermissionGranted.length > 0) && isPermissionGranted[0] == 0;
    }

    public static final void requestPermission(Fragment requestPermission, String permission, int i) {
        Context Y0 = requestPermission.Y0();
        boolean z2 = true;
        // If the context is null, the check is skipped and the request is made anyway.
        if (Y0 == null || s0.h.c.a_2.a(Y0, permission) != 0) {
            z2 = false;
        }
        if (z2) {
            return;
        }
        requestPermission.m2(new String[]{permission}, i);
    }
}
