/*
 * Records on the fragment which kind of group the user picked with the radio buttons, then has the
 * fragment re-evaluate its submit button.
 */
package app.ui.listeners;

import android.widget.RadioGroup;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.CreateGroupFragment;

public final class CreateGroupRadioListener implements RadioGroup.OnCheckedChangeListener {

  public final CreateGroupFragment fragment;

  @Override
  public final void onCheckedChanged(RadioGroup radioGroup, int i) {
    // Member sets the list-manager flag and personal clears it; any other id leaves the flag as it
    // was but still counts as a selection below.
    if (i == R.id.member_radio_button) {
      this.fragment.isListManagerGroup = true;
    } else if (i == R.id.personal_radio_button) {
      this.fragment.isListManagerGroup = false;
    }
    this.fragment.hasRadioBeenSelected = true;
    this.fragment.configureSubmitButton();
  }

  public CreateGroupRadioListener(CreateGroupFragment createGroupFragment) {
    this.fragment = createGroupFragment;
  }
}
