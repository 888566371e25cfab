/*
 * Clickable text span that opens the phone dialer with the span's text filled in as the number,
 * starting it through the hosting fragment.
 */
package app.call.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Navigate user {android.intent.action.DIAL} phone link intent
 */
public final class DialerLinkSpan extends ClickableSpan {
    public final Fragment fragment;
    public final SpannableString ss;

    public DialerLinkSpan(Fragment fragment, SpannableString ss) {
        super();
        this.fragment = fragment;
        this.ss = ss;
    }

    @Override
    public void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        Fragment fragment = this.fragment;
        // The whole span text is used as the number, with tel: in front, so the text 12345 becomes
        // the URI tel:12345.
        String num = ss.toString();
        Intrinsics.checkNotNullExpressionValue(num, "ss.toString()");
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + num));
            fragment.startActivity(intent);
        } catch (Exception e) {
            Debugger.e("SSA", "Fail openDialerPad: " + e);
        }
    }
}
