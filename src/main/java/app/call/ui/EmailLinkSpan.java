/*
 * Clickable text span that starts an email to the address in the span's text. The user picks the
 * sending app from a system chooser.
 */
package app.call.ui;

import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Navigate user to registered email client
 */
public final class EmailLinkSpan extends ClickableSpan {
    public final Fragment fragment;
    public final SpannableString ss;

    public EmailLinkSpan(Fragment fragment, SpannableString ss) {
        super();
        this.fragment = fragment;
        this.ss = ss;
    }

    @Override
    public void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        Fragment fragment = this.fragment;
        String email = ss.toString();
        Intrinsics.checkNotNullExpressionValue(email, "ss.toString()");
        try {
            // Sends ACTION_SEND with type text/html and the span text as the only EXTRA_EMAIL
            // recipient; no subject or body is set.
            Intent mailer = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            fragment.startActivity(Intent.createChooser(mailer, "Email:"));
        } catch (Exception e) {
            Debugger.e("SSA", "Fail openEmailClient: " + e);
        }
    }
}
