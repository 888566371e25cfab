/*
 * On click, asks the fragment for phone state permission, then puts the fragment's IMEI into the
 * activation code field when one is available and moves the cursor to the end of the field. The
 * field is always cleared first, so when hasImei is false the click leaves it empty. Every access
 * goes back through the fragment's binding rather than keeping one view reference.
 */
package app.ui.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.milalia.eptt.android.fragment.ActivationFragment;
import app.drawer.dsl.ViewUtils;
import androidx.appcompat.widget.AppCompatEditText;
import kotlin.jvm.internal.Intrinsics;

public final class ActivationPasteListener implements View.OnClickListener {

  public final ActivationFragment fragment;

  @Override
  public final void onClick(View view) {
    int initialZero = ActivationFragment.INITIAL_ZERO;
    this.fragment.requestPhoneStatePermission();
    ActivationFragment activationFragments = this.fragment;
    AppCompatEditText activationCodeEditText = ActivationFragment.getBinding(activationFragments).activationCodeEditText;
    Intrinsics.checkNotNullExpressionValue(activationCodeEditText, "binding.activationCodeEditText");
    // Logs the field text as it was before the clear below.
    ViewUtils.logDebug("ACF", "handleStateImei text=" + activationCodeEditText.getText());
    ActivationFragment fragmentToClear = this.fragment;
    Editable text = ActivationFragment.getBinding(fragmentToClear).activationCodeEditText.getText();
    if (text != null) {
      text.clear();
    }
    // Without an IMEI, the field stays empty after the clear above.
    if (this.fragment.hasImei()) {
      ActivationFragment.getBinding(this.fragment).activationCodeEditText.setText(this.fragment.getImei());
    }
    EditText editText = ActivationFragment.getBinding(this.fragment).activationCodeEditText;
    AppCompatEditText selectionEditText = ActivationFragment.getBinding(this.fragment).activationCodeEditText;
    Intrinsics.checkNotNullExpressionValue(selectionEditText, "binding.activationCodeEditText");
    Editable currentText = selectionEditText.getText();
    // A null Editable counts as length 0, giving setSelection(0); a 15-character value puts the
    // cursor at 15.
    int length = currentText != null ? currentText.length() : 0;
    editText.setSelection(length);
  }

  public ActivationPasteListener(ActivationFragment activationFragment) {
    this.fragment = activationFragment;
  }
}
