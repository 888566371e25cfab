package app.call.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import x0.h.b.g;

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

    /**
     * Opens the dialer prefilled with the span's text; the user must still press call.
     */
    @Override
    public void onClick(View widget) {
        g.d(widget, "widget");
        Fragment fragment = this.fragment;
        String num = ss.toString();
        g.c(num, "ss.toString()");
        try {
            // The text is appended to "tel:" as is, so "555 1234" becomes "tel:555 1234".
            Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + num));
            fragment.startActivity(intent);
        } catch (Exception e) {
            b.d.a.a.a_2.E("Fail openDialerPad: ", e, "SSA");
        }
    }
}
