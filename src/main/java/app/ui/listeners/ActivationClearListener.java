/*
 * Empties the activation code field when the bound view is clicked, clearing the field's Editable
 * in place rather than setting new text.
 */
package app.ui.listeners;

import android.text.Editable;
import android.view.View;

import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ActivationClearListener implements View.OnClickListener {

  public final ActivationFragment fragment;

  @Override
  public final void onClick(View view) {
     Editable text = ActivationFragment.getBinding(fragment).activationCodeEditText.getText();
     // getText can return null, and then nothing is cleared.
     if (text != null) {
     text.clear();
     }
  }

  public ActivationClearListener(ActivationFragment activationFragment) {
    this.fragment = activationFragment;
  }
}
