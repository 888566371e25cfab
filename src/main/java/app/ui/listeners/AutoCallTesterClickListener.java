/*
 * Counts clicks on an about-screen item and shows a toast on exactly the sixth click. The counter
 * lives on the app object, not on this listener, so separate listener instances share it.
 */
package app.ui.listeners;

import android.view.View;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.PttApp;
import com.milalia.eptt.android.fragment.AboutFragment;

public final class AutoCallTesterClickListener implements View.OnClickListener {
    public final AboutFragment aboutFragment;
    public final PttApp app;

    @Override
    public final void onClick(View view) {
        PttApp pttApp = this.app;
        pttApp.setPendingStartCount(pttApp.getPendingStartCount() + 1);
        // Only the click that brings the count to 6 shows the toast. The seventh and later clicks
        // raise the count without another toast.
        if (pttApp.getPendingStartCount() == 6) {
            AboutFragment aboutFragment2 = this.aboutFragment;
            String string = aboutFragment2.getString(R.string.auto_call_tester_activated);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.auto_call_tester_activated)");
            aboutFragment2.showToast(string, 1);
        }
    }

    public AutoCallTesterClickListener(PttApp pttApp, AboutFragment aboutFragment2, String str) {
        this.app = pttApp;
        this.aboutFragment = aboutFragment2;
    }
}
