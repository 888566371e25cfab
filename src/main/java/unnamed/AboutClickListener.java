/*
 * Handles clicks on an about screen. The kind field picks the action and owner is the
 * AboutFragment. Kinds 0, 1 and 2 load a string resource and pass it to AboutFragment.goToUrl.
 * Kind 3 puts a LegalNoticesFragment on the activity's back stack. Any other kind throws
 * NullPointerException.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.AboutFragment;
import com.milalia.eptt.android.fragment.LegalNoticesFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import kotlin.jvm.internal.Intrinsics;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * Picks the action: 0 opens the about URL resource, 1 the license URL resource, 2 the privacy
     * URL resource, and 3 shows legal notices.
     */
    public final int kind;
    /**
     * Every branch casts owner to AboutFragment, so it must be one.
     */
    public final Object owner;

    public AboutClickListener(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onClick(final View view) {
        final int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                if (kind == 2) {
                    final AboutFragment aboutFragment = (AboutFragment)this.owner;
                    final String r1 = aboutFragment.getString(R.string.privacyUrl);
                    // getString is checked as a Kotlin non-null result, so a null string would
                    // throw NullPointerException here.
                    Intrinsics.checkNotNullExpressionValue((Object)r1, "getString(R.string.privacyUrl)");
                    AboutFragment.goToUrl(aboutFragment, r1);
                }
                else {
                    if (kind != 3) {
                        // throw null raises NullPointerException for any kind outside 0 to 3.
                        throw null;
                    }
                    final FragmentActivity activity = ((AboutFragment)this.owner).requireActivity();
                    Intrinsics.checkNotNullExpressionValue((Object)activity, "requireActivity()");
                    Intrinsics.checkNotNullParameter((Object)activity, "$this$navigateToLegalNoticesFragment");
                    // Reuses the fragment in the container if it is already a
                    // LegalNoticesFragment; otherwise it builds a new one. Either way the fragment
                    // is then added to the back stack with the string legal.
                    Fragment legalNotice = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                    if (!(legalNotice instanceof LegalNoticesFragment)) {
                        legalNotice = null;
                    }
                    LegalNoticesFragment fragment = (LegalNoticesFragment)legalNotice;
                    if (fragment == null) {
                        fragment = new LegalNoticesFragment();
                    }
                    FragmentActivityExtKt.addAndAddToBackstack(activity, fragment, "legal");
                }
            } else {
                final AboutFragment aboutFragment2 = (AboutFragment)this.owner;
                final String r2 = aboutFragment2.getString(R.string.licenseUrl);
                Intrinsics.checkNotNullExpressionValue((Object)r2, "getString(R.string.licenseUrl)");
                AboutFragment.goToUrl(aboutFragment2, r2);
            }
        }
        else {
            final AboutFragment aboutFragment3 = (AboutFragment)this.owner;
            final String r3 = aboutFragment3.getString(R.string.about_url);
            Intrinsics.checkNotNullExpressionValue((Object)r3, "getString(R.string.about_url)");
            AboutFragment.goToUrl(aboutFragment3, r3);
        }
    }
}
