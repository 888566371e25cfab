/*
 * Bottom sheet callback for the image picker. It fades the picker's own view as the sheet is
 * dragged below its collapsed position, and it dismisses the picker once the sheet reaches the
 * hidden state.
 */
package app.ui.listeners;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.milalia.eptt.android.fragment.ImagePickerFragment;

import kotlin.jvm.internal.Intrinsics;

public final class BottomSheetFadeCallback extends BottomSheetBehavior.BottomSheetCallback {
    public final ImagePickerFragment callback;

    public BottomSheetFadeCallback(ImagePickerFragment bottomSheetOwner) {
        this.callback = bottomSheetOwner;
    }

    @Override // com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
    public void onSlide(View view, float f) {
        Intrinsics.checkNotNullParameter(view, "bottomSheet");
        // getView() is null before the fragment's view exists or after it is destroyed, and then
        // the slide is ignored. Worked example: f = -0.25 gives alpha 0.75, and any f of 0 or
        // above keeps alpha at 1.
        View view2 = this.callback.getView();
        if (view2 != null) {
            // Fade out while the sheet slides below its collapsed position
            view2.setAlpha(f < 0.0f ? 1.0f + f : 1.0f);
        }
    }

    @Override // com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
    public void onStateChanged(View view, int i) {
        Intrinsics.checkNotNullParameter(view, "bottomSheet");
        // 5 is BottomSheetBehavior.STATE_HIDDEN, so the picker is dismissed only when the sheet is
        // fully hidden. Collapsed and expanded states leave it open.
        if (i == 5) {
            this.callback.dismiss();
        }
    }
}
